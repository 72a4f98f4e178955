package com.welrerio.richmessage.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import com.welrerio.richmessage.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressPadMiniTest {

    /** A separator makes the typed address a chip; Delete selects the chip, a second removes it. */
    @Test
    public void typedAddressesBecomeChipsThatDeleteRemovesInTwoPresses() {
        Activity host = Robolectric.setupActivity(Activity.class);
        AddressPadMini pad = (AddressPadMini) LayoutInflater.from(host)
                .inflate(R.layout.share_im_activity, null).findViewById(R.id.recipients_editor);
        final List<String> heard = new ArrayList<String>();
        pad.setAddressWatcher(new AddressPadMini.AddressWatcher() {
            public void onAccept(String address) {
                heard.add("accept " + address);
            }

            public void onRemove(String address) {
                heard.add("remove " + address);
            }

            public void onStopRefresh(String address) {
            }

            public void onInput(String address) {
                heard.add("input " + address);
            }
        });
        pad.setText("13900000002;");
        pad.append("ann@mail.example,");
        pad.append("139");
        assertArrayEquals(new String[] { "13900000002", "ann@mail.example" }, pad.getAddressesArray());
        assertEquals("13900000002,ann@mail.example,", pad.getPureAddresses());
        assertEquals("13900000002,ann@mail.example,139", pad.getAddresses());

        pad.setText(pad.getText().subSequence(0, pad.length() - 3));
        pad.setSelection(pad.length());
        KeyEvent del = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        pad.onKeyDown(KeyEvent.KEYCODE_DEL, del);
        assertEquals(2, pad.getAddressesSpan().length);
        pad.onKeyDown(KeyEvent.KEYCODE_DEL, del);
        assertEquals("13900000002,", pad.getAddresses());
        assertEquals(Arrays.asList("accept 13900000002", "input 13900000002,", "accept ann@mail.example",
                "input 13900000002,ann@mail.example,", "remove ann@mail.example"), heard);
    }
}
