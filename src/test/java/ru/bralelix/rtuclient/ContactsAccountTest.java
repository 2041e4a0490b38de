/*
 * Checks the app's account pieces: the use case that sets the contacts sync period on the app's
 * account, the authenticator reached through its binder, and the xml resources the system reads
 * for the account type. Sync state is read through the ContentResolver static methods and
 * ShadowContentResolver's request counts. Each test creates its accounts through Di's local
 * account gateway and finds them again with ContactsSyncTest.account().
 */
package ru.bralelix.rtuclient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.bralelix.rtuclient.di.Di;
import ru.bralelix.rtuclient.model.AuthNode;
import ru.bralelix.rtuclient.service.RtuClientAuthenticationService;
import ru.bralelix.rtuclient.sync.ContactsSyncPeriod;
import ru.bralelix.rtuclient.ui.LauncherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's account: its authenticator, the contacts sync period, and the xml the system reads for both. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactsAccountTest {

    @Test
    public void theSyncPeriodIsSetOnTheAccountAndAsksForASync() {
        Di di = SoftphoneApplication.Companion.getDi();
        // with no account of the app's type yet the choice is dropped, not a crash
        di.getSetContactsSyncPeriodUseCase().setContactsSyncPeriod(ContactsSyncPeriod.ONCE_A_WEEK);
        // With no account yet, the chosen period is not saved either.
        assertEquals(ContactsSyncPeriod.NEVER, di.getSettingsRepository().getContactsSyncPeriod());
        di.getLocalAccountGateway().createLocalAccount("alice", new AuthNode("127.0.0.1:1", "", true));
        Account account = ContactsSyncTest.account();

        di.getSetContactsSyncPeriodUseCase().setContactsSyncPeriod(ContactsSyncPeriod.ONCE_A_WEEK);
        assertTrue(android.content.ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        // 7 × 24 × 3600 = 604800 seconds, one week, as the first periodic sync's period.
        assertEquals(7 * 24 * 3600L, android.content.ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);
        assertEquals(ContactsSyncPeriod.ONCE_A_WEEK, di.getSettingsRepository().getContactsSyncPeriod());
        // Setting a period also asks for one immediate sync.
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);

        di.getSetContactsSyncPeriodUseCase().setContactsSyncPeriod(ContactsSyncPeriod.BY_SYSTEM);
        // BY_SYSTEM removes the periodic sync and leaves timing to the system.
        assertTrue(android.content.ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).isEmpty());
        assertEquals(ContactsSyncPeriod.BY_SYSTEM, di.getSettingsRepository().getContactsSyncPeriod());

        di.getSetContactsSyncPeriodUseCase().setContactsSyncPeriod(ContactsSyncPeriod.NEVER);
        assertFalse(android.content.ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        di.getSyncManager().requestContactsSync(); // a local edit asks; with NEVER nothing is requested
        // A total of two means one request was added across the BY_SYSTEM change, the NEVER change
        // and the explicit request.
        assertEquals(2, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
    }

    @Test
    public void theAuthenticatorAllowsOneAccountAndOpensTheAppToAddIt() throws Exception {
        shadowOf(TestApp.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        String type = TestApp.app().getString(R.string.account_type);
        // onBind with the authenticator action returns the binder, and asInterface wraps it so the
        // test can call it directly.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(RtuClientAuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        List<Bundle> answers = new ArrayList<>();
        // Each result and each error, turned into a bundle with the AccountManager error keys, is
        // added to answers in order.
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answers.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Bundle b = new Bundle();
                b.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                b.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
                answers.add(b);
            }
        };

        // Settings > Add account with no account yet: the app's sign-in opens
        authenticator.addAccount(response, type, null, null, new Bundle());
        // With no account, adding one starts LauncherActivity instead of answering.
        Intent opened = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), opened.getComponent().getClassName());

        // a second account is refused
        SoftphoneApplication.Companion.getDi().getLocalAccountGateway().createLocalAccount("alice", new AuthNode("127.0.0.1:1", "", true));
        authenticator.addAccount(response, type, null, null, new Bundle());
        ShadowLooper.idleMainLooper();
        // The latest answer is the refusal of the second account.
        Bundle refused = answers.get(answers.size() - 1);
        assertEquals(1002, refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(TestApp.app().getString(R.string.only_one_account_allowed), refused.getString(AccountManager.KEY_ERROR_MESSAGE));

        // removing the account stops the softphone service
        SoftphoneApplication.Companion.getDi().getSoftphoneManager().setServiceStarted(true);
        // Allowing the account's removal turns off the softphone service flag.
        authenticator.getAccountRemovalAllowed(response, ContactsSyncTest.account());
        assertFalse(SoftphoneApplication.Companion.getDi().getSoftphoneManager().isServiceStarted());
    }

    @Test
    public void theSystemFindsTheAuthenticatorAndSyncAdapterOfTheAccountType() throws Exception {
        String type = TestApp.app().getString(R.string.account_type);
        // The authenticator and sync-adapter xml name the same account type as the app's string.
        assertEquals(Arrays.asList(type, type), Arrays.asList(
                attribute(R.xml.authenticator, "account-authenticator", "accountType"),
                attribute(R.xml.syncadapter, "sync-adapter", "accountType")));
        assertEquals(ContactsContract.AUTHORITY, attribute(R.xml.syncadapter, "sync-adapter", "contentAuthority"));
        assertEquals("true", attribute(R.xml.syncadapter, "sync-adapter", "supportsUploading"));
        // The contacts app shows the app's two action rows only when these mime types match the ones written.
        List<String> kinds = new ArrayList<>();
        try (XmlResourceParser p = TestApp.app().getResources().getXml(R.xml.contacts)) {
            // Walks the whole document and collects each ContactsDataKind mimeType in order, which
            // must be the call action and then the message action.
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && p.getName().equals("ContactsDataKind")) {
                    kinds.add(p.getAttributeValue("http://schemas.android.com/apk/res/android", "mimeType"));
                }
            }
        }
        assertEquals(Arrays.asList(TestApp.app().getString(R.string.mime_type_call_action),
                TestApp.app().getString(R.string.mime_type_message_action)), kinds);
    }

    /**
     * Reads the first start tag with this name: a resource reference in the attribute is resolved
     * to its string, otherwise the literal value is returned; null if the tag never appears.
     */
    private static String attribute(int xml, String tag, String name) throws Exception {
        try (XmlResourceParser p = TestApp.app().getResources().getXml(xml)) {
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && p.getName().equals(tag)) {
                    int res = p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", name, 0);
                    return res != 0 ? TestApp.app().getString(res) : p.getAttributeValue("http://schemas.android.com/apk/res/android", name);
                }
            }
        }
        return null;
    }
}
