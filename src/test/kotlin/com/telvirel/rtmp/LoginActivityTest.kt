/*
 * Drives LoginActivity under Robolectric against the stub server, which setUp resets before each
 * test. Tests fill in the form and press buttons as a user would. They let background replies
 * reach the main looper through waitUntil. Then they check UserManager, the latest toast and the
 * intent recorded for the next activity.
 */
package com.telvirel.rtmp

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.telvirel.rtmp.StubServer.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() = StubServer.start()

    /**
     * Returns straight after the click without waiting, so a caller that needs the server's answer
     * must wait for it itself.
     */
    private fun signIn(email: String, password: String): Activity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun signInStoresAccountAcrossRestartsAndOpensMain() {
        val activity = signIn("anchor@example.com", "anchor123")
        // The activity finishes itself once sign-in succeeds, so after this point the stored
        // account can be checked.
        waitUntil { activity.isFinishing }

        assertEquals("u1001", UserManager.getUserId())
        assertTrue(UserManager.canStream())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Loading UserManager again from the activity's context, as an app restart would, must
        // still find the same account.
        UserManager.init(activity)
        assertTrue(UserManager.isLoggedIn())
        assertEquals("u1001", UserManager.userId)
    }

    @Test
    fun wrongPasswordShowsServerMsgAndStoresNothing() {
        signIn("anchor@example.com", "wrong")
        // The expected text is the server's reply message, so seeing it means the failed response
        // has been handled before checking that nothing was stored.
        waitUntil { ShadowToast.getTextOfLatestToast() == "邮箱或密码错误" }
        assertFalse(UserManager.isLoggedIn())
    }

    @Test
    fun emptyFieldIsRefusedBeforeAnyRequest() {
        val activity = signIn("anchor@example.com", "")
        // Checked without waiting, because the empty password is refused on the click itself.
        assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast())
        // 发出请求时按钮会被禁用
        assertTrue(activity.findViewById<Button>(R.id.btnLogin).isEnabled)
    }

    @Test
    fun registeredAccountSignsInWithoutStreamRight() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etRegUsername).setText("新观众")
        dialog.findViewById<EditText>(R.id.etRegEmail).setText("new@example.com")
        dialog.findViewById<EditText>(R.id.etRegPassword).setText("secret1")
        dialog.findViewById<Button>(R.id.btnDoRegister).performClick()
        waitUntil { !dialog.isShowing }

        // Only the password is typed. The login still succeeds as the new user only because
        // registration left its email in the form.
        activity.findViewById<EditText>(R.id.etPassword).setText("secret1")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        waitUntil { UserManager.isLoggedIn() }
        assertEquals("新观众", UserManager.username)
        assertFalse(UserManager.canStream())
    }

    @Test
    fun storedAccountGoesStraightToMain() {
        StubServer.signIn("viewer@example.com", "viewer123")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // No waiting is needed: with an account already stored, the activity finishes during
        // setup.
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
