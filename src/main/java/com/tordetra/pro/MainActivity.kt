package com.tordetra.pro

import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/** The launcher activity: one screen chosen by the store's state. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { App(Store(this), Api(this)) }
    }
}

@Composable
fun App(store: Store, api: Api) {
    var loggedIn by remember { mutableStateOf(store.loggedIn) }
    var licensed by remember { mutableStateOf(store.licensed) }
    DisposableEffect(store) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            loggedIn = store.loggedIn
            licensed = store.licensed
        }
        store.prefs.registerOnSharedPreferenceChangeListener(listener)
        StoreListenerDisposable(store, listener)
    }
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { licenseCheck(api, ctx, store) }
        }
        owner.lifecycle.addObserver(obs)
        LifecycleObserverDisposable(owner, obs)
    }
    Column(
        Modifier.fillMaxSize().background(colorResource(R.color.brand_cream)).verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when {
            !loggedIn -> LoginScreen(api, store)
            !licensed -> LicenseScreen(api, store)
            else -> Studio(store)
        }
    }
}

@Composable
private fun LoginScreen(api: Api, store: Store) {
    var signup by remember { mutableStateOf(false) }
    if (signup) return SignupScreen(api) { signup = false }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Label("লগইন", 24)
    Field("ইমেইল", email)
    Field("পাসওয়ার্ড", pass, secret = true)
    Action("লগইন করুন", busy, error) { doLogin(api, store, email, pass, error, busy) }
    Error(error)
    Button("নতুন অ্যাকাউন্ট খুলুন") { signup = true }
}

@Composable
private fun SignupScreen(api: Api, back: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Label("নতুন অ্যাকাউন্ট", 24)
    if (done.value) {
        Label("অ্যাকাউন্ট খোলা হয়েছে। এবার লগইন করুন।")
    } else {
        Field("ইমেইল", email)
        Field("পাসওয়ার্ড", pass, secret = true)
        Field("নাম (ইচ্ছা হলে)", name)
        Action("অ্যাকাউন্ট খুলুন", busy, error) { doSignup(api, email, pass, name, done, error, busy) }
        Error(error)
    }
    Button("লগইনে ফিরুন", onClick = back)
}

@Composable
private fun LicenseScreen(api: Api, store: Store) {
    val key = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Label("লাইসেন্স", 24)
    Field("লাইসেন্স কী", key)
    Action("অ্যাক্টিভেট করুন", busy, error) { activateLicense(api, store, key, error, busy) }
    Action("Admin কি license দিয়েছেন? দেখুন", busy, error) { activateTrial(api, store, error, busy) }
    Error(error)
}

@Composable
fun Label(text: String, size: Int = 16, color: Color = colorResource(R.color.brand_ink)) =
    BasicText(text, style = TextStyle(color = color, fontSize = size.sp))

@Composable
private fun Error(error: MutableState<String>) {
    if (error.value.isNotEmpty()) Label(error.value, color = colorResource(R.color.brand_coral))
}

/** A text field, found by its label (also its test tag). */
@Composable
private fun Field(label: String, value: MutableState<String>, secret: Boolean = false) {
    Label(label, 14)
    BasicTextField(
        value.value, { value.value = it },
        Modifier.testTag(label).fillMaxWidth().background(Color.White).padding(10.dp),
        textStyle = TextStyle(color = colorResource(R.color.brand_ink), fontSize = 16.sp),
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** A button; greyed out and deaf while [enabled] is false. */
@Composable
fun Button(text: String, enabled: Boolean = true, onClick: () -> Unit) = BasicText(
    text,
    Modifier.fillMaxWidth()
        .background(if (enabled) colorResource(R.color.brand_violet) else Color.Gray)
        .clickable(enabled, onClick = onClick).padding(14.dp),
    style = TextStyle(color = colorResource(R.color.brand_cream), fontSize = 16.sp),
)

/** A button that runs [run] off the click, with busy set and the last error cleared. */
@Composable
private fun Action(text: String, busy: MutableState<Boolean>, error: MutableState<String>, run: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    Button(text, !busy.value) {
        busy.value = true
        error.value = ""
        scope.launch { run() }
    }
}
