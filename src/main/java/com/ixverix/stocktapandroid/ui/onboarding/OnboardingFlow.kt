/*
 * Drives sign-up as three Compose screens that draw an OnboardingUiState and pass user actions
 * back to one OnboardingViewModel. OnboardingFlow gets the model, collects its state flow, and
 * picks the screen for state.step inside AnimatedContent, sliding in the direction of step order.
 * The system back key calls model.back() on every step but WELCOME. The screens keep no state of
 * their own apart from scroll position: buttons, fields and the switch are wired to callback
 * objects built around the model. Whatever the model emits next, such as loading flags, handle
 * availability, setup progress or errors, is what gets drawn.
 */
package com.ixverix.stocktapandroid.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Nfc
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixverix.stocktapandroid.core.auth.AuthProvider
import com.ixverix.stocktapandroid.ui.components.ButtonStyle
import com.ixverix.stocktapandroid.ui.components.ErrorBanner
import com.ixverix.stocktapandroid.ui.components.ScreenScaffold
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockTapButton
import com.ixverix.stocktapandroid.ui.components.StockTapLogo
import com.ixverix.stocktapandroid.ui.components.StockTapTopBar
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/**
 * Hosts the onboarding steps (welcome, username, secure device) in one
 * animated container. Hardware back steps backwards on every step except
 * the welcome screen.
 */
@Composable
fun OnboardingFlow() {
    // The app graph feeds the factory below, which builds the model from it.
    val graph = rememberAppGraph()
    // The factory is remembered per graph so recomposition reuses one instance; viewModel() only
    // calls it when no OnboardingViewModel exists yet for this owner and key, so a graph change does not
    // rebuild a live model.
    val model: OnboardingViewModel = viewModel(
        // A new key per entry into onboarding (kept across recreation), so a later sign-out starts from a fresh model.
        key = rememberSaveable { java.util.UUID.randomUUID().toString() },
        factory = remember(graph) {
            object : ViewModelProvider.Factory {
                /**
                 * create ignores modelClass and always returns an OnboardingViewModel, so the cast
                 * is unchecked; it holds because the typed viewModel call above only ever asks
                 * this factory for that class.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    OnboardingViewModel(graph) as T
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED and resumes with the model's latest
    // value, so the step drawn follows the model rather than any local copy.
    val state by model.state.collectAsStateWithLifecycle()

    // On WELCOME the handler is disabled, so back goes to whatever handler sits below it, such as
    // the activity's default. On later steps the key is consumed here, and model.back() decides
    // which step comes before.
    BackHandler(enabled = state.step != OnboardingStep.WELCOME) { model.back() }

    // Direction comes from enum ordinals: moving to a step with an equal or higher ordinal counts
    // as forward. In a 400 px wide container, forward enters from +100 px (a quarter of the width)
    // and the old screen leaves toward −100 px; going back mirrors both signs.
    AnimatedContent(
        targetState = state.step,
        transitionSpec = {
            val forward = targetState.ordinal >= initialState.ordinal
            (slideInHorizontally { if (forward) it / 4 else -it / 4 } + fadeIn()) togetherWith
                (slideOutHorizontally { if (forward) -it / 4 else it / 4 } + fadeOut())
        },
        label = "onboarding",
    ) { step ->
        when (step) {
            // SignInCallback(model) is passed where the welcome screen expects an (AuthProvider)
            // -> Unit, so each button only reports which provider was tapped.
            OnboardingStep.WELCOME -> WelcomeScreen(state, SignInCallback(model))
            // The other two steps receive the model itself and build their own callbacks from it.
            OnboardingStep.USERNAME -> UsernameScreen(state, model)
            OnboardingStep.SECURE -> SecureDeviceScreen(state, model)
        }
    }
}

// ---------------------------------------------------------------------------
// Welcome.
// ---------------------------------------------------------------------------

@Composable
private fun WelcomeScreen(state: OnboardingUiState, onSignIn: (AuthProvider) -> Unit) {
    val colors = StockTapTheme.colors
    // The modifier ScreenScaffold hands to the content lambda comes first in the column's chain,
    // before scrolling and padding are added.
    ScreenScaffold { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(48.dp))
            StockTapLogo(size = 72.dp)
            Spacer(Modifier.height(28.dp))
            Text(
                text = "Send stock like\nyou send a text.",
                style = STType.screenTitle,
                color = colors.ink,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Tap phones, scan a code or share a link. " +
                    "Real shares move between real accounts, confirmed on this device.",
                style = STType.body,
                color = colors.inkSecondary,
            )
            Spacer(Modifier.height(32.dp))

            // The three feature rows take no state, so they look the same whatever the model
            // emits.
            FeatureRow(
                Icons.Rounded.Nfc,
                "Tap to send",
                "Hold two phones together to pair and confirm in seconds.",
            )
            FeatureRow(
                Icons.Rounded.QrCode2,
                "Scan or share",
                "Every account has a code and a link that anyone can use.",
            )
            FeatureRow(
                Icons.Rounded.Lock,
                "Secured on-device",
                "Transfers are signed by a key that never leaves this phone.",
            )

            Spacer(Modifier.weight(1f))
            Spacer(Modifier.height(32.dp))

            // An error, when present, sits just above the sign-in buttons with a 12dp gap after
            // it; with no error, neither the banner nor the gap is drawn.
            state.error?.let {
                ErrorBanner(message = it)
                Spacer(Modifier.height(12.dp))
            }
            // Both buttons are disabled while any sign-in runs, and only the provider stored in
            // signingInWith shows a spinner. For example, signingInWith = APPLE greys out Google
            // and shows Apple loading; once it returns to null, both are enabled again.
            StockTapButton(
                text = AuthProvider.GOOGLE.title,
                onClick = { onSignIn(AuthProvider.GOOGLE) },
                enabled = state.signingInWith == null,
                isLoading = state.signingInWith == AuthProvider.GOOGLE,
            )
            Spacer(Modifier.height(10.dp))
            // The secondary style keeps Google as the visually primary action.
            StockTapButton(
                text = AuthProvider.APPLE.title,
                onClick = { onSignIn(AuthProvider.APPLE) },
                enabled = state.signingInWith == null,
                isLoading = state.signingInWith == AuthProvider.APPLE,
                style = ButtonStyle.SECONDARY,
            )

            Spacer(Modifier.height(16.dp))
            Text(
                text = "By continuing you agree to the StockTap terms. Brokerage services are " +
                    "provided by our partner; StockTap is not a bank.",
                style = STType.caption,
                color = colors.inkTertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Draws one selling point: a 40dp tinted tile holding a 20dp accent icon, then a title over a
 * detail line in the secondary color. The icon has no content description, so accessibility
 * services read only the two texts.
 */
@Composable
private fun FeatureRow(icon: ImageVector, title: String, detail: String) {
    val colors = StockTapTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(STShapes.control)
                .background(colors.accentTint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = colors.accent, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, style = STType.subheadlineSemibold, color = colors.ink)
            Text(detail, style = STType.footnote, color = colors.inkSecondary)
        }
    }
}

// ---------------------------------------------------------------------------
// Claim a username.
// ---------------------------------------------------------------------------

@Composable
private fun UsernameScreen(state: OnboardingUiState, model: OnboardingViewModel) {
    val colors = StockTapTheme.colors
    // The claim button lives in the bottom bar, outside the scrolling column, so it stays visible
    // while the body scrolls; imePadding lifts that bar above the soft keyboard while the user
    // types.
    ScreenScaffold(
        topBar = {
            StockTapTopBar(
                title = "Claim your handle",
                onBack = BackCallback(model),
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 16.dp)
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The label echoes the current input: empty text shows "Choose a handle", and
                // "ab_1" shows "Claim @ab_1". Whether the button can be pressed comes only from
                // state.canClaim, and isClaiming swaps in the spinner, so the model decides both.
                StockTapButton(
                    text = if (state.username.isEmpty()) "Choose a handle" else "Claim @${state.username}",
                    onClick = ClaimUsernameCallback(model),
                    enabled = state.canClaim,
                    isLoading = state.isClaiming,
                )
            }
        },
    ) { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "This is how friends find you and where stock lands when they tap, " +
                    "scan or send.",
                style = STType.body,
                color = colors.inkSecondary,
            )

            Spacer(Modifier.height(24.dp))
            // The field shows state.username, not local text. Each keystroke goes to the model
            // through UpdateUsernameCallback, and only what the model stores comes back, so any
            // filtering it applies is what the user sees. The "@" prefix is drawn beside the value
            // and is not part of it. With no capitalization, no autocorrect and an ASCII keyboard,
            // the keyboard does not rewrite what is typed.
            OutlinedTextField(
                value = state.username,
                onValueChange = UpdateUsernameCallback(model),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = STShapes.control,
                textStyle = STType.title.copy(color = colors.ink),
                placeholder = { Text("yourname", style = STType.title, color = colors.inkTertiary) },
                prefix = { Text("@", style = STType.title, color = colors.accent) },
                trailingIcon = { AvailabilityIndicator(state.availability) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next,
                ),
                colors = fieldColors(),
            )

            Spacer(Modifier.height(8.dp))
            // The model's validation message wins whenever it is non-null. Otherwise AVAILABLE
            // confirms the handle, and every other availability falls back to the format rule. For
            // example, no message plus TAKEN shows the rule text in the danger color, because the
            // color below follows availability alone.
            val helper = state.validationMessage
                ?: if (state.availability == AvailabilityState.AVAILABLE) "@${state.username} is available."
                else "3–20 characters: lowercase letters, numbers and underscores."
            // Any availability not named here, such as CHECKING or IDLE, keeps the neutral
            // secondary color.
            val helperColor = when (state.availability) {
                AvailabilityState.AVAILABLE -> colors.accent
                AvailabilityState.TAKEN, AvailabilityState.INVALID -> colors.danger
                else -> colors.inkSecondary
            }
            Text(
                text = helper,
                style = STType.footnote,
                color = helperColor,
            )

            Spacer(Modifier.height(28.dp))
            Text("DISPLAY NAME", style = STType.caption, color = colors.inkTertiary)
            Spacer(Modifier.height(8.dp))
            // Unlike the handle, the display name gets word capitalization and the default
            // keyboard, with Done as its IME action because it is the last field on the screen.
            OutlinedTextField(
                value = state.displayName,
                onValueChange = UpdateDisplayNameCallback(model),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = STShapes.control,
                textStyle = STType.body.copy(color = colors.ink),
                placeholder = { Text("Your name", style = STType.body, color = colors.inkTertiary) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done,
                ),
                colors = fieldColors(),
            )

            // The error banner sits in the scrolling body below the fields, not in the bottom bar
            // with the button.
            state.error?.let {
                Spacer(Modifier.height(16.dp))
                ErrorBanner(message = it)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Fills the handle field's trailing slot. It shows a small spinner while checking, a check or
 * cross icon with a spoken description once decided, and nothing for IDLE. TAKEN and INVALID look
 * and read the same, so any difference between them has to come from the helper text.
 */
@Composable
private fun AvailabilityIndicator(state: AvailabilityState) {
    val colors = StockTapTheme.colors
    when (state) {
        AvailabilityState.CHECKING -> CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = colors.inkTertiary,
        )
        AvailabilityState.AVAILABLE -> Icon(Icons.Rounded.Check, "Available", tint = colors.accent)
        AvailabilityState.TAKEN -> Icon(Icons.Rounded.Close, "Unavailable", tint = colors.danger)
        AvailabilityState.INVALID -> Icon(Icons.Rounded.Close, "Unavailable", tint = colors.danger)
        AvailabilityState.IDLE -> Unit
    }
}

/**
 * Used by both onboarding fields and visible to the rest of the module. It gives a surface fill in
 * both focus states, an ink border when focused, a hairline border otherwise, and an accent
 * cursor. It reads the theme, so it must be called during composition.
 */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = StockTapTheme.colors.surface,
    unfocusedContainerColor = StockTapTheme.colors.surface,
    focusedBorderColor = StockTapTheme.colors.ink,
    unfocusedBorderColor = StockTapTheme.colors.hairline,
    cursorColor = StockTapTheme.colors.accent,
)

// ---------------------------------------------------------------------------
// Secure the device.
// ---------------------------------------------------------------------------

@Composable
private fun SecureDeviceScreen(state: OnboardingUiState, model: OnboardingViewModel) {
    val colors = StockTapTheme.colors
    // This screen wires no BackCallback itself; the hardware back key still reaches model.back()
    // through the BackHandler in OnboardingFlow.
    ScreenScaffold(
        topBar = ComposableSingletonsOnboardingFlow.secureDeviceTopBar,
        bottomBar = {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A failure in either the key step or the registration step replaces the main
                // button with a retry. Otherwise the finish button stays disabled and reads
                // "Securing…" until isSecured. For example, keyState DONE with registrationState
                // FAILED shows "Try again", which calls SecureDeviceCallback.
                val failed = state.keyState == SetupItemState.FAILED ||
                    state.registrationState == SetupItemState.FAILED
                if (failed) {
                    // The retry button sets neither enabled nor isLoading, so it takes
                    // StockTapButton's defaults for both.
                    StockTapButton(
                        text = "Try again",
                        onClick = SecureDeviceCallback(model),
                        leadingIcon = Icons.Rounded.Refresh,
                    )
                } else {
                    StockTapButton(
                        text = if (state.isSecured) "Open StockTap" else "Securing…",
                        onClick = FinishCallback(model),
                        enabled = state.isSecured,
                        isLoading = state.isFinishing,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Not you? ",
                    style = STType.footnote,
                    color = colors.inkSecondary,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                // Modifier order matters here. Clip before clickable keeps the press ripple
                // circular, and padding after clickable widens the touch area by 6dp on every side
                // of the text.
                Text(
                    text = "Sign out and start over",
                    style = STType.footnoteSemibold,
                    color = colors.accent,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .clip(CircleShape)
                        .clickable(onClick = StartOverCallback(model))
                        .padding(6.dp),
                )
            }
        },
    ) { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))
            // The outer full-width box only centers the 96dp badge, since the column itself aligns
            // its children to the start.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(colors.accentTint),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.VerifiedUser,
                        contentDescription = null,
                        tint = colors.accent,
                        modifier = Modifier.size(44.dp),
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = "Every transfer you approve is signed by a key created inside this " +
                    "phone's secure hardware. Nothing moves without it.",
                style = STType.body,
                color = colors.inkSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(24.dp))
            // The card gets padding = 0 because each SetupItemRow applies its own 16dp by 14dp
            // padding.
            StCard(padding = 0) {
                // Only DONE checks hardwareBacked to choose its wording; every state other than
                // DONE and FAILED, running or pending, shows the generating text.
                SetupItemRow(
                    icon = Icons.Rounded.Key,
                    title = "Device signing key",
                    detail = when (state.keyState) {
                        SetupItemState.DONE ->
                            if (state.hardwareBacked) "Created in secure hardware"
                            else "Created in the Android Keystore"
                        SetupItemState.FAILED -> "Couldn't create the key"
                        else -> "Generating a P-256 key…"
                    },
                    state = state.keyState,
                )
                // The title falls back to "your account" while there is no session or user. The
                // detail handles RUNNING explicitly and shows "Waiting for the key" for any
                // remaining state, such as PENDING.
                SetupItemRow(
                    icon = Icons.Rounded.Link,
                    title = "Linked to ${state.session?.user?.handle ?: "your account"}",
                    detail = when (state.registrationState) {
                        SetupItemState.DONE -> "This device can approve transfers"
                        SetupItemState.FAILED -> "Registration failed"
                        SetupItemState.RUNNING -> "Registering with StockTap…"
                        else -> "Waiting for the key"
                    },
                    state = state.registrationState,
                )
                // This row is always drawn as DONE, and its detail is empty when the session, user
                // or display name is null.
                SetupItemRow(
                    icon = Icons.Rounded.AccountCircle,
                    title = "Signed in",
                    detail = state.session?.user?.displayName.orEmpty(),
                    state = SetupItemState.DONE,
                )
            }

            Spacer(Modifier.height(16.dp))
            // The biometrics card is left out entirely, not just disabled, when the device cannot
            // use biometrics. The switch shows state.biometricsEnabled, and each toggle goes
            // through BiometricsCallback, so the switch only moves once the model updates.
            if (state.canUseBiometrics) {
                StCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Fingerprint, contentDescription = null, tint = colors.accent)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Confirm sends with biometrics",
                                style = STType.subheadlineSemibold,
                                color = colors.ink,
                            )
                            Text(
                                "Transfers of $250 or more always require it.",
                                style = STType.footnote,
                                color = colors.inkSecondary,
                            )
                        }
                        Switch(
                            checked = state.biometricsEnabled,
                            onCheckedChange = BiometricsCallback(model),
                            colors = SwitchDefaults.colors(
                                checkedTrackColor = colors.accent,
                                checkedThumbColor = Color.White,
                            ),
                        )
                    }
                }
            }

            // Errors appear below the setup card and the optional biometrics card.
            state.error?.let {
                Spacer(Modifier.height(16.dp))
                ErrorBanner(message = it)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one setup step: a neutral icon, a title, a detail line that turns the danger color on
 * FAILED, and a trailing status marker. DONE and FAILED use a 22dp filled circle holding a white
 * check or cross, RUNNING uses a 20dp spinner, and PENDING uses an empty muted 22dp circle.
 * Because every marker is about the same size, the text column barely shifts as a step moves
 * between states.
 */
@Composable
private fun SetupItemRow(
    icon: ImageVector,
    title: String,
    detail: String,
    state: SetupItemState,
) {
    val colors = StockTapTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = colors.inkSecondary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        // The weighted column takes all the width left after the icon and the marker, so a long
        // detail wraps instead of pushing the marker off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = STType.subheadlineSemibold, color = colors.ink)
            Text(
                detail,
                style = STType.footnote,
                color = if (state == SetupItemState.FAILED) colors.danger else colors.inkSecondary,
            )
        }
        Spacer(Modifier.width(12.dp))
        when (state) {
            SetupItemState.DONE -> Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(colors.accent),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
            }
            SetupItemState.FAILED -> Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(colors.danger),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Close, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
            }
            SetupItemState.RUNNING -> CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = colors.accent,
            )
            SetupItemState.PENDING -> Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(colors.surfaceMuted),
            )
        }
    }
}
