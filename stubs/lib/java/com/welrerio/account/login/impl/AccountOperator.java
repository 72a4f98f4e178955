/*
 * Stand-in for the account module's operator class (com.welrerio.account.login), which this
 * project does not contain: only the broadcast action it sends with the result of an abroad
 * registration.
 */
package com.welrerio.account.login.impl;

public class AccountOperator {
    public static final String ABROAD_REGISTER_RESULT = "com.welrerio.account.login.action.ABROAD_REGISTER_RESULT";
}
