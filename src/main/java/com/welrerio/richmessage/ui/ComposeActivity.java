package com.welrerio.richmessage.ui;

/**
 * The new-message and edit screen that the message views open ("compose_mode", "address",
 * "sms_body", "msg_uri", "load_from_draft", ACTION_EDIT): the conversation screen serves it, a
 * thread being chosen by the recipients.
 */
public class ComposeActivity extends ComposeMessageActivity {
}
