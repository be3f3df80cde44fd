package shop.vybz.market.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import shop.vybz.market.R
import shop.vybz.market.core.auth.Gate
import shop.vybz.market.ui.AuthEvent
import shop.vybz.market.ui.AuthUiState
import shop.vybz.market.ui.AuthViewModel
import shop.vybz.market.ui.Navigator
import shop.vybz.market.ui.Route

/** Email sign-in with Google, forgot-password and register links; on [Route.Forgot] the reset form. */
@Composable
fun LoginScreen(viewModel: AuthViewModel, navigator: Navigator) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val forgot = navigator.top == Route.Forgot
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // AppRoot consumes RecoverSent at once, so the reset form keeps its own note of it.
    var resetSent by remember { mutableStateOf(false) }
    val event = ui.event
    LaunchedEffect(event) { if (event == AuthEvent.RecoverSent) resetSent = true }

    AuthPage(if (forgot) "Reset your password" else "Welcome back") {
        EmailField(email) { email = it }
        if (forgot) {
            AuthMessages(ui)
            if (resetSent) Text("Check your email for a link to reset your password.")
            Button(onClick = { viewModel.sendPasswordReset(email) }, enabled = !ui.busy) { Text("Send reset link") }
        } else {
            PasswordField(password) { password = it }
            AuthMessages(ui)
            Button(onClick = { viewModel.login(email, password) }, enabled = !ui.busy) { Text("Sign in") }
            OutlinedButton(onClick = { scope.launch { loginWithGoogleSignIn(context, viewModel) } }, enabled = !ui.busy) {
                Text("Continue with Google")
            }
            TextButton(onClick = { navigator.push(Route.Forgot) }) { Text("Forgot password?") }
            TextButton(onClick = { navigator.push(Route.Register) }) { Text("Create account") }
        }
    }
}

/** Sign-up with name, email and password, or with Google. */
@Composable
fun RegisterScreen(viewModel: AuthViewModel, navigator: Navigator) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    AuthPage("Create your account") {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        EmailField(email) { email = it }
        PasswordField(password) { password = it }
        AuthMessages(ui)
        Button(onClick = { viewModel.register(name, email, password) }, enabled = !ui.busy) { Text("Create account") }
        OutlinedButton(onClick = { scope.launch { registerWithGoogleSignIn(context, viewModel) } }, enabled = !ui.busy) {
            Text("Sign up with Google")
        }
        TextButton(onClick = { backToSignIn(navigator) }) { Text("Already have an account? Sign in") }
    }
}

/** Told after a sign-up that needs email confirmation; offers to resend it. */
@Composable
fun ConfirmationScreen(email: String, viewModel: AuthViewModel, navigator: Navigator) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    AuthPage("Check your email") {
        Text("We sent a confirmation link to $email. Open it to activate your account, then sign in.")
        AuthMessages(ui)
        Button(onClick = { viewModel.resendConfirmation(email) }, enabled = !ui.busy) { Text("Resend confirmation") }
        TextButton(onClick = { backToSignIn(navigator) }) { Text("Back to sign in") }
    }
}

/** The terms re-prompt after [AuthEvent.ConsentNeeded]; accepting lets the customer in. */
@Composable
fun ConsentScreen(viewModel: AuthViewModel) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    AuthPage("Terms of Service") {
        Text("To use Vybz, please accept the Terms of Service and Privacy Policy.")
        AuthMessages(ui)
        Button(onClick = { viewModel.acceptTerms() }, enabled = !ui.busy) { Text("Accept and continue") }
    }
}

/** Why the [gate] refused entry; the session that was opened can be signed out. */
@Composable
fun BlockedScreen(gate: Gate, viewModel: AuthViewModel, navigator: Navigator) {
    AuthPage("Can't sign you in") {
        Text(
            when (gate) {
                Gate.NotACustomer -> "This account is not a customer account."
                Gate.AccountSuspended -> "Your account has been suspended."
                else -> "Your account is not active."
            },
        )
        Button(onClick = { viewModel.logout(); navigator.pop() }) { Text("Sign out") }
    }
}

/** Leaves this screen for the sign-in form, reusing one right beneath it. */
private fun backToSignIn(navigator: Navigator) {
    navigator.pop()
    if (navigator.top != Route.Login) navigator.push(Route.Login)
}

/** A scrolling column under a headline, shared by the auth screens. */
@Composable
private fun AuthPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

/** The state's error and message, when set. */
@Composable
private fun AuthMessages(ui: AuthUiState) {
    ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    ui.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
}

@Composable
private fun EmailField(value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text("Email") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
}

/** Password input with a show/hide toggle. */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit) {
    var shown by remember { mutableStateOf(false) }
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text("Password") },
        singleLine = true,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { shown = !shown }) {
                Icon(
                    painterResource(if (shown) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
                    contentDescription = if (shown) "Hide password" else "Show password",
                )
            }
        },
    )
}
