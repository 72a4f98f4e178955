/*
 * The device's part in running the IM service for the tests and the start: Robolectric records a
 * startService and binds nothing, so install() creates NotificationService, starts it (it signs in
 * with the com.welrerio account) and answers each bindService for it with its binder, as the
 * device does for ImTransport. The app's Launcher, ImTransport and ImPresence instances that an
 * earlier test left behind hold that test's context and service, so they are dropped first; and this package is signed, as
 * the Launcher only takes services signed like the app.
 */
package com.welrerio.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;

import com.welrerio.richmessage.xmessage.ImPresence;
import com.welrerio.richmessage.xmessage.ImTransport;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ImServiceHost {

    public static ServiceController<NotificationService> install(Application app) throws Exception {
        Launcher.mInstance = null;
        Field transport = ImTransport.class.getDeclaredField("mImTransport");
        transport.setAccessible(true);
        transport.set(null, null);
        Field presence = ImPresence.class.getDeclaredField("mImPresence");
        presence.setAccessible(true);
        presence.set(null, null);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] { new Signature("0a0b") };
        Intent intent = new Intent().setComponent(new ComponentName(app, NotificationService.class));
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                service.get().onBind(intent));
        return service;
    }
}
