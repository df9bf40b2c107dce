/*
 * Drives LoginActivity's sign-up, login, verification and password reset forms, and My Profile in
 * ManagePlaylistActivity, against the API server that AppTestCase starts. Verification and reset
 * codes are read from the last mail the server holds for an address. Each test fills fields,
 * presses buttons, and waits for the server's answer to appear in the latest dialog. A login
 * counts as complete only when the username meta is stored and the ImportPlaylistActivity it opens
 * has gone on to HomeActivity.
 */
package dev.velsalio.lumawiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import dev.velsalio.lumawiptv.activities.HomeActivity;
import dev.velsalio.lumawiptv.activities.ImportPlaylistActivity;
import dev.velsalio.lumawiptv.activities.LoginActivity;
import dev.velsalio.lumawiptv.activities.ManagePlaylistActivity;
import dev.velsalio.lumawiptv.activities.SplashActivity;
import dev.velsalio.lumawiptv.utils.RealmCommands;
import dev.velsalio.lumawiptv.utils.Volley;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5 and 14: the account, through LoginActivity, My Profile and the API server. */
public class AccountTest extends AppTestCase {

    /**
     * fill and press act on whichever screen open last assigned here.
     */
    private LoginActivity login;

    private LoginActivity open(Intent intent) {
        // setup runs create, start and resume, and idle then runs the work those steps posted to
        // the main looper.
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return login;
    }

    private void fill(int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    /**
     * The idle after the click lets alerts posted to the main thread show before the next check.
     */
    private void press(int id) {
        login.findViewById(id).performClick();
        idle();
    }

    /** Presses the button and waits for the API server's answer to be shown. */
    private void pressAndWait(int id, String shown) {
        press(id);
        // Both conditions are needed because the latest dialog can still be an earlier one showing
        // other text.
        waitFor(() -> dialog().isShowing() && dialogText().contains(shown));
    }

    private void assertAlert(String text) {
        // The dialog's full text is the failure message, and pressing OK closes it before the next
        // step.
        assertTrue(dialogText(), dialogText().contains(text));
        click("OK");
    }

    /** The import screen that a login opens goes Home once the account's playlists are in. */
    private void assertLoggedInAs(String email) {
        // The username meta holds the account's email address.
        assertEquals(email, RealmCommands.getMeta(realm, "username"));
        ImportPlaylistActivity importing = next(login, ImportPlaylistActivity.class);
        // idleFor moves the main looper's clock two seconds ahead, so delayed posts due within
        // that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // waitFor keeps idling the looper while the import screen fetches the account's playlists
        // over the network.
        waitFor(() -> importing.isFinishing());
        next(importing, HomeActivity.class);
    }

    @Test
    public void signUpChecksTheFormThenVerifiesTheMailedCodeAndLogsIn() {
        open(new Intent());
        fill(R.id.signUpEmailInput, "new@mail.co");
        // Five characters fail the six-character rule. With the retype field still empty, the
        // length message coming first shows that length is checked before the match.
        fill(R.id.signUpPasswordInput, "12345");
        press(R.id.doSignUpBtn);
        assertAlert("Password must be at least 6 characters long");
        fill(R.id.signUpPasswordInput, "123456");
        // The retype differs in its last digit, so the match check fails next.
        fill(R.id.signUpRetypePasswordInput, "123457");
        press(R.id.doSignUpBtn);
        assertAlert("Both passwords should be the same");
        fill(R.id.signUpRetypePasswordInput, "123456");
        press(R.id.doSignUpBtn);
        assertAlert("Display name is required");
        fill(R.id.signUpDisplayNameInput, "New");

        // A fresh account has no verified email, so the server answers that verification is
        // pending.
        pressAndWait(R.id.doSignUpBtn, "Email verification is pending");
        click("Send verification code");
        TextView notice = login.findViewById(R.id.verificationCodeNotice);
        waitFor(() -> notice.getText().toString().equals("A verification code was sent to new@mail.co"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.verificationParent).getVisibility());

        // No button is pressed: entering the six-digit code by itself makes the screen verify and
        // log in, as the wait on the username shows.
        fill(R.id.verificationCodeInput, code("new@mail.co"));
        waitFor(() -> RealmCommands.hasMeta(realm, "username"));
        // The display name typed into the form is stored locally as display_name.
        assertEquals("New", RealmCommands.getMeta(realm, "display_name"));
        assertLoggedInAs("new@mail.co");
    }

    @Test
    public void signUpWithAnExistingAccountOffersLogin() throws Exception {
        // The account already exists and is verified on the server before the sign-up form is
        // sent.
        account("old@mail.co", "oldpass1");
        open(new Intent());
        fill(R.id.signUpEmailInput, "old@mail.co");
        fill(R.id.signUpPasswordInput, "oldpass1");
        fill(R.id.signUpRetypePasswordInput, "oldpass1");
        fill(R.id.signUpDisplayNameInput, "Old");
        pressAndWait(R.id.doSignUpBtn, "Account already exists");
        // The dialog's Login button uses the email and password already in the form.
        click("Login");
        waitFor(() -> RealmCommands.hasMeta(realm, "username"));
        assertLoggedInAs("old@mail.co");
    }

    @Test
    public void loginChecksTheFormAndTheServersAnswer() throws Exception {
        account("ann@mail.co", "secret1");
        post("action", "register", "username", "late@mail.co", "password", "secret1", "display_name", "L", "from_fb", "0");
        open(new Intent());
        press(R.id.openLoginBtn);
        // ann@ fails Patterns.EMAIL_ADDRESS, so the alert comes without any request.
        fill(R.id.emailInput, "ann@");
        press(R.id.doLoginBtn);
        assertAlert("Email is not valid");

        fill(R.id.emailInput, "ann@mail.co");
        // The account exists but the password is wrong, so the server refuses the login.
        fill(R.id.passwordInput, "secret2");
        pressAndWait(R.id.doLoginBtn, "Failed to log in");
        click("OK");

        fill(R.id.emailInput, "late@mail.co");
        fill(R.id.passwordInput, "secret1");
        pressAndWait(R.id.doLoginBtn, "Email verification is pending");
        // Verify now opens the verification panel, whose notice names the pending address.
        click("Verify now");
        waitFor(() -> ((TextView) login.findViewById(R.id.verificationCodeNotice)).getText().toString().contains("late@mail.co"));

        // loginInsteadBtn leads back from the verification panel to the login form.
        press(R.id.loginInsteadBtn);
        fill(R.id.emailInput, "ann@mail.co");
        fill(R.id.passwordInput, "secret1");
        press(R.id.doLoginBtn);
        waitFor(() -> RealmCommands.hasMeta(realm, "username"));
        // account() always registers the display name Ann, so this value comes from the server.
        assertEquals("Ann", RealmCommands.getMeta(realm, "display_name"));
        assertLoggedInAs("ann@mail.co");
    }

    @Test
    public void leavingBeforeTheServerAnswersShowsNothing() throws Exception {
        // The account stays unverified, matching the Failed to log in answer expected for the
        // wrong password below.
        post("action", "register", "username", "away@mail.co", "password", "secret1", "display_name", "A", "from_fb", "0");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        login = screen.get();
        press(R.id.openLoginBtn);
        fill(R.id.emailInput, "away@mail.co");
        fill(R.id.passwordInput, "secret2");
        pressAndWait(R.id.doLoginBtn, "Failed to log in");
        fill(R.id.passwordInput, "secret1");
        // The second login is clicked without idling, and the screen is destroyed while that
        // request is still out.
        login.findViewById(R.id.doLoginBtn).performClick();
        screen.pause().stop().destroy();
        // Waiting for Volley's recorded result shows that the answer arrived after destruction.
        // The final idle runs whatever the callback posted, and the test fails if any of it
        // throws.
        waitFor(() -> "2".equals(Volley.getResult()));
        idle();
    }

    @Test
    public void resendMailsAFreshCodeThatVerifies() throws Exception {
        post("action", "register", "username", "re@mail.co", "password", "secret1", "display_name", "R", "from_fb", "0");
        open(new Intent());
        press(R.id.openLoginBtn);
        fill(R.id.emailInput, "re@mail.co");
        fill(R.id.passwordInput, "secret1");
        pressAndWait(R.id.doLoginBtn, "Email verification is pending");
        click("Verify now");
        TextView notice = login.findViewById(R.id.verificationCodeNotice);
        waitFor(() -> notice.getText().toString().contains("re@mail.co"));
        // The first mail is kept so the wait below can tell when a newer one has arrived.
        String first = api.lastMail("re@mail.co");

        press(R.id.doResendBtn);
        // code() reads only the last mail, so it has to be the resent one before the code is used.
        waitFor(() -> !first.equals(api.lastMail("re@mail.co")));
        fill(R.id.verificationCodeInput, code("re@mail.co"));
        waitFor(() -> RealmCommands.hasMeta(realm, "username"));
        assertLoggedInAs("re@mail.co");
    }

    @Test
    public void resetPasswordThroughTheMailedCodeThenLogsIn() throws Exception {
        account("rp@mail.co", "oldpass1");
        open(new Intent());
        press(R.id.openLoginBtn);
        fill(R.id.emailInput, "rp@mail.co");
        press(R.id.resetPassword);
        // resetPassword carries the address typed in the login form into the reset form.
        assertEquals("rp@mail.co", ((TextView) login.findViewById(R.id.rpEmailInput)).getText().toString());

        pressAndWait(R.id.rpSubmitBtn, "A password reset code was sent to rp@mail.co");
        click("OK");
        String first = api.lastMail("rp@mail.co");
        pressAndWait(R.id.doRpCodeResendBtn, "A password reset code was sent to rp@mail.co");
        assertTrue(!first.equals(api.lastMail("rp@mail.co")));
        click("OK");
        // The code is chosen to be wrong for certain: 111111 when the real code is 000000, and
        // 000000 otherwise.
        fill(R.id.rpCodeInput, "000000".equals(code("rp@mail.co")) ? "111111" : "000000");
        waitFor(() -> dialogText().contains("Incorrect code"));
        click("OK");
        fill(R.id.rpCodeInput, code("rp@mail.co"));
        // Only a correct code makes the new password fields visible.
        waitFor(() -> login.findViewById(R.id.rpPasswordInput).getVisibility() == View.VISIBLE);

        fill(R.id.rpPasswordInput, "newpass1");
        fill(R.id.rpReTypePasswordInput, "newpass2");
        press(R.id.rpSubmitBtn);
        assertAlert("Both passwords should be the same");
        fill(R.id.rpReTypePasswordInput, "newpass1");
        pressAndWait(R.id.rpSubmitBtn, "Password updated");
        // This checks on the server that a login with the old password now gets "0".
        assertEquals("0", post("action", "login", "username", "rp@mail.co", "password", "oldpass1"));
        // Yes logs in with the new password, which the stored username confirms.
        click("Yes");
        waitFor(() -> RealmCommands.hasMeta(realm, "username"));
        assertLoggedInAs("rp@mail.co");
    }

    @Test
    public void profileShowsTheAccountResetsItsPasswordAndLogsOut() throws Exception {
        account("me@mail.co", "oldpass1");
        // With one playlist stored and none sent to the server, the profile reads Uploaded
        // playlists: 1.
        storePlaylist("mine", "A|News|UK");
        // The account is set in the store directly, with no login screen involved.
        RealmCommands.insertMetaData(realm, "username", "me@mail.co");
        RealmCommands.insertMetaData(realm, "display_name", "Me");
        ManagePlaylistActivity manage = manage();
        assertEquals("Me | Uploaded playlists: 1 | Username: me@mail.co | Password: ***** | Reset password | Logout",
                texts(manage.findViewById(R.id.extendedLayout)));
        assertEquals(View.GONE, manage.findViewById(R.id.loginBtn).getVisibility());

        manage.findViewById(R.id.resetPassword).performClick();
        // Reset password starts LoginActivity, and open() builds the screen from that same intent
        // so its extras take effect.
        Intent intent = shadowOf(manage).getNextStartedActivity();
        open(intent);
        assertEquals(View.GONE, login.findViewById(R.id.loginInsteadBtn).getVisibility());
        // No email is typed: the reset form already holds the stored account's address, as the
        // message shows.
        pressAndWait(R.id.rpSubmitBtn, "A password reset code was sent to me@mail.co");
        click("OK");
        fill(R.id.rpCodeInput, code("me@mail.co"));
        waitFor(() -> login.findViewById(R.id.rpPasswordInput).getVisibility() == View.VISIBLE);
        fill(R.id.rpPasswordInput, "newpass1");
        fill(R.id.rpReTypePasswordInput, "newpass1");
        press(R.id.rpSubmitBtn);
        // In this mode a successful reset closes the screen with a toast and does not log in
        // again.
        waitFor(() -> login.isFinishing());
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());

        manage.findViewById(R.id.logoutBtn).performClick();
        idle();
        // Confirming logout removes the playlists and the username, then relaunches SplashActivity
        // with a reset extra.
        click("Yes");
        assertEquals(0, RealmCommands.getPlayLists(realm, null).size());
        assertEquals(null, RealmCommands.getMeta(realm, "username"));
        Intent splash = shadowOf(manage).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.hasExtra("reset"));
    }

    @Test
    public void profileWithoutAnAccountOffersLogin() {
        ManagePlaylistActivity manage = manage();
        // With no username stored, the account details stay hidden and only the login button leads
        // on.
        assertEquals(View.GONE, manage.findViewById(R.id.extendedLayout).getVisibility());
        manage.findViewById(R.id.loginBtn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }
}
