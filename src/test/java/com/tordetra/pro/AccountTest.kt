package com.tordetra.pro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    init { StubBackend.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val store get() = Store(rule.activity)

    private fun type(field: String, text: String) = rule.onNodeWithTag(field).performScrollTo().performTextInput(text)
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun waitFor(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signup(email: String, pass: String) {
        click("নতুন অ্যাকাউন্ট খুলুন")
        type("ইমেইল", email)
        type("পাসওয়ার্ড", pass)
        type("নাম (ইচ্ছা হলে)", "Rina")
        click("অ্যাকাউন্ট খুলুন")
    }

    private fun login(email: String, pass: String) {
        type("ইমেইল", email)
        type("পাসওয়ার্ড", pass)
        click("লগইন করুন")
    }

    @Test fun signupThenLoginShowsLicenceScreen() {
        signup("shop@tordetra.test", "secret1")
        waitFor("অ্যাকাউন্ট খোলা হয়েছে। এবার লগইন করুন।")
        click("লগইনে ফিরুন")
        login("  shop@tordetra.test ", "secret1")
        waitFor("লাইসেন্স কী")
        assertTrue(store.loggedIn)
        assertEquals("shop@tordetra.test" to "pending", store.email to store.accountStatus)
        assertTrue(store.appToken.isNotBlank())
    }

    @Test fun wrongPasswordAndTakenEmailShowTheServersError() {
        runBlocking { Api(rule.activity).signup("taken@tordetra.test", "secret1", "") }
        signup("taken@tordetra.test", "other")
        waitFor("An account with this email already exists")
        click("লগইনে ফিরুন")
        login("taken@tordetra.test", "wrong")
        waitFor("Wrong email or password")
        assertFalse(store.loggedIn)
    }

    @Test fun activationIsRefusedWithAndWithoutKey() {
        runBlocking {
            Api(rule.activity).signup("lic@tordetra.test", "secret1", "")
            Api(rule.activity).login("lic@tordetra.test", "secret1")
        }
        store.loggedIn = true
        type("লাইসেন্স কী", " KEY-1234 ")
        click("অ্যাক্টিভেট করুন")
        waitFor("No licence has been granted to this account")
        click("Admin কি license দিয়েছেন? দেখুন")
        waitFor("এখনো license পাওয়া যায়নি। Admin দিলে আপনা-আপনি ঢুকে যাবে।")
        assertFalse(store.licensed)
        assertEquals("", store.licenseKey)
    }

    @Test fun licenceIsDroppedOnResume() {
        store.loggedIn = true
        store.licensed = true
        store.licenseToken = "lt-1"
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        waitFor("লাইসেন্স কী")
        assertFalse(store.licensed)
        assertEquals("", store.licenseToken)
    }

    @Test fun apiErrorRules() = runBlocking {
        val api = Api(rule.activity)
        StubBackend.stop()
        try {
            // No app token: refused at once, without a request (a request would fail with status 0).
            assertEquals(Api.Out.Err("Please log in again", 401), api.activate("K"))
            assertEquals(0, (api.signup("a@b.c", "p", "") as Api.Out.Err).status)
            val page = HttpServer.create(InetSocketAddress("localhost", URL(BuildConfig.API_BASE).port), 0).apply {
                createContext("/") { it.sendResponseHeaders(502, 0); it.responseBody.use { o -> o.write("<h1>Bad gateway</h1>".toByteArray()) } }
                start()
            }
            assertEquals(Api.Out.Err("Server didn't respond properly", 502), api.login("a@b.c", "p"))
            page.stop(0)
        } finally {
            StubBackend.start()
        }
    }
}
