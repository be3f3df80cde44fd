package shop.vybz.market.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.auth.AuthRepository
import shop.vybz.market.core.auth.Gate
import shop.vybz.market.core.auth.SignUpResult
import shop.vybz.market.core.network.AcceptTermsResponse
import shop.vybz.market.core.network.ErrorMessages
import shop.vybz.market.core.network.Profile
import shop.vybz.market.core.push.PushTokenUploader
import shop.vybz.market.core.session.Session

/**
 * Sign-in, sign-up and session state for the customer app. Every sign-in
 * result passes through [applyGate], which surfaces exactly one event.
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {
  private val client = CustomerGraph.apiClient(app)
  private val repo = AuthRepository(
    supabaseAuth = client.supabaseAuth,
    api = object : AuthRepository.VybzApiLike {
      override suspend fun profile(): Profile = client.api.profile()
      override suspend fun acceptTerms(): AcceptTermsResponse = client.api.acceptTerms()
    },
    sessions = client.sessions,
  )

  private val _ui = MutableStateFlow(AuthUiState())
  val ui: StateFlow<AuthUiState> = _ui
  val session: StateFlow<Session?> = client.sessions.session

  /** The signed-in user's profile, if any. */
  val currentProfile: Profile? get() = client.sessions.current?.profile

  /** True once a session exists. */
  val isSignedIn: Boolean get() = client.sessions.current != null

  init {
    // Keep cart sync and analytics bound to the session: enabled when a
    // session appears, cart sync disabled when it goes away.
    viewModelScope.launch {
      // Tracks whether a session has been seen, so the first null emission at launch neither
      // disables sync nor reports expiry. Only null-to-session and session-to-null transitions
      // act.
      var hadSession = false
      client.sessions.session.collect { s ->
        if (s != null) {
          if (!hadSession) {
            hadSession = true
            // Runs once per sign-in. Later non-null emissions, such as a replaced session, do not
            // re-attach analytics.
            CustomerGraph.cartStore(getApplication()).syncEnabled = true
            CustomerGraph.analytics(getApplication()).attachSession()
          }
        } else if (hadSession) {
          hadSession = false
          CustomerGraph.cartStore(getApplication()).syncEnabled = false
          // Don't fire "session expired" on the user's own sign-out.
          if (!loggingOut) _ui.value = AuthUiState(booted = true, event = AuthEvent.SessionExpired)
        }
      }
    }
  }

  /** True while an in-flight logout owns the token teardown (single-flight). */
  @Volatile private var loggingOut = false

  /** Restore the saved session once on launch. */
  fun boot() {
    // Skips work once booted is set. booted is set only after restore finishes.
    if (_ui.value.booted) return
    viewModelScope.launch {
      try {
        repo.restore()
      } catch (_: Exception) {
        // A failed restore still finishes booting.
      }
      // Reached after both a successful and a failed restore.
      _ui.update { it.copy(booted = true) }
    }
  }

  /** Drop the one-shot event + transient message after they are shown. */
  fun consumeEvent() = _ui.update { it.copy(event = null, message = null) }

  /**
   * Clears error so a message and an error are not shown together.
   */
  fun notify(message: String) = _ui.update { it.copy(message = message, error = null) }

  fun login(email: String, password: String) {
    // busy stays true until a branch below clears it or applyGate replaces the state, so repeat
    // taps are dropped.
    if (_ui.value.busy) return // single-flight
    _ui.update { it.copy(busy = true, error = null, message = null) }
    viewModelScope.launch {
      try {
        // Only the email is trimmed; the password is passed exactly as typed.
        applyGate(repo.login(email.trim(), password))
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
      }
    }
  }

  /** Signs in with a raw Google ID token; the result is gated exactly like
   *  email/password. */
  fun signInWithGoogle(idToken: String) {
    if (_ui.value.busy) return
    _ui.update { it.copy(busy = true, error = null, message = null) }
    viewModelScope.launch {
      try {
        applyGate(repo.signInWithGoogle(idToken))
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
      }
    }
  }

  /** Create a customer account. Surfaces [AuthEvent.ConfirmationSent] when the
   *  Supabase project requires email confirmation, else enters the gate. */
  fun register(name: String, email: String, password: String) {
    if (_ui.value.busy) return
    _ui.update { it.copy(busy = true, error = null, message = null) }
    viewModelScope.launch {
      try {
        // Name and email go to the repository untrimmed; only the event and pendingEmail use the
        // trimmed address.
        when (val r = repo.register(name, email, password)) {
          is SignUpResult.Completed -> applyGate(r.gate)
          SignUpResult.NeedsConfirmation ->
            _ui.update {
              it.copy(
                busy = false,
                event = AuthEvent.ConfirmationSent(email.trim()),
                pendingEmail = email.trim(),
              )
            }
        }
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
      }
    }
  }

  fun resendConfirmation(email: String) {
    if (_ui.value.busy) return
    _ui.update { it.copy(busy = true, error = null, message = null) }
    viewModelScope.launch {
      try {
        repo.resendConfirmation(email)
        _ui.update { it.copy(busy = false, message = "Confirmation email sent again.") }
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
      }
    }
  }

  fun sendPasswordReset(email: String) {
    if (_ui.value.busy) return
    _ui.update { it.copy(busy = true, error = null, message = null) }
    viewModelScope.launch {
      try {
        repo.sendPasswordReset(email)
        _ui.update { it.copy(busy = false, event = AuthEvent.RecoverSent) }
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
      }
    }
  }

  /** The re-prompt step taken after [AuthEvent.ConsentNeeded]: record consent,
   *  then enter the app. */
  fun acceptTerms() {
    if (_ui.value.busy) return
    // Unlike the other actions, this leaves any pending message in place.
    _ui.update { it.copy(busy = true, error = null) }
    viewModelScope.launch {
      try {
        repo.acceptTerms()
        _ui.update { it.copy(busy = false, event = AuthEvent.SignedIn) }
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
      }
    }
  }

  /** Single-flight: `loggingOut` is held until the push and token teardown
   *  has finished. */
  fun logout() {
    // The flag is set before launching, so the null session emitted during repo.logout() is
    // treated as a user sign-out and not as expiry.
    if (loggingOut) return
    loggingOut = true
    viewModelScope.launch {
      try {
        PushTokenUploader.clear(getApplication())
        repo.logout()
      } finally {
        loggingOut = false
        _ui.value = AuthUiState(booted = true)
      }
    }
  }

  /** Run a gate and surface exactly one terminal event for it. */
  private fun applyGate(gate: Gate) {
    // Each branch replaces the whole state, which also clears busy, error, message and
    // pendingEmail.
    when (gate) {
      Gate.Enter ->
        _ui.update { AuthUiState(booted = true, event = AuthEvent.SignedIn) }
      Gate.ConsentRequired ->
        _ui.update { AuthUiState(booted = true, event = AuthEvent.ConsentNeeded) }
      // Any other gate refuses entry.
      else -> _ui.update { AuthUiState(booted = true, event = AuthEvent.Blocked(gate)) }
    }
  }

  companion object {
    val Factory = viewModelFactory {
      // Throws if the factory is used without the application in the creation extras.
      initializer { AuthViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!) }
    }
  }
}
