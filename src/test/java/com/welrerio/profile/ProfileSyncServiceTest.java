package com.welrerio.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.welrerio.host.AccountServer;
import com.welrerio.profile.model.ContactProfileStruct;
import com.welrerio.profile.model.ContactsProfileOperator;

import host.contacts.ContactsFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileSyncServiceTest {
    private AccountServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void changedOwnProfileIsUploadedOnce() throws Exception {
        server = new AccountServer();
        System.setProperty("welrerio.account.server", server.accountUrl());
        server.addUser("u1", "s1", new JSONObject().put("first_name", "Ann"));
        Context context = RuntimeEnvironment.getApplication();
        ContactsFixture.setUp();
        Account account = new Account("ann@example.com", "com.welrerio");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setUserData(account, "welrerio_session", "s1");
        ContactProfileStruct me = new ContactProfileStruct();
        me.setAccount("ann@example.com", "com.welrerio");
        me.setGivenName("Anna");
        me.setFamilyName("Lee");
        me.addPhone(2, "5550009", null, false);
        new ContactsProfileOperator(context).add(me);
        assertTrue(AccountProfileInfo.create(context).isProfileChanged());

        ProfileSyncService.actionSyncUpProfile(context);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ProfileSyncService.class, start).create().get().onHandleIntent(start);

        JSONObject user = server.user("u1");
        assertEquals("Anna", user.getString("first_name"));
        assertEquals("Lee", user.getString("last_name"));
        assertEquals("5550009", user.getJSONObject("contact_info").getString("mobile_telephone_number"));
        assertFalse(AccountProfileInfo.create(context).isProfileChanged());
    }
}
