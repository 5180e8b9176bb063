/*
 * Switches the whole app between a splash screen, onboarding and the signed-in navigation host,
 * based on the phase held in the shared app state. Once the phase is READY, one nav controller
 * hosts a main tabbed screen plus every detail, send, receive, scan and settings route. Deep links
 * reach the host through the graph's pending-link state and are routed by the open extension; the
 * scanner routes links through the same extension. Bottom-tab choice is local saveable state
 * rather than a nav route, so switching tabs never adds back-stack entries. Each pushed screen
 * returns by popping one entry or by popping back to the main route.
 */
package com.ixverix.stocktapandroid.ui.navigation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History as OutlinedHistory
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ixverix.stocktapandroid.core.deeplinks.DeepLink
import com.ixverix.stocktapandroid.core.util.parseDecimal
import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.model.ActivityItem
import com.ixverix.stocktapandroid.model.AmountMode
import com.ixverix.stocktapandroid.model.TransferAmount
import com.ixverix.stocktapandroid.model.TransferMethod
import com.ixverix.stocktapandroid.state.AppPhase
import com.ixverix.stocktapandroid.ui.activity.ActivityScreen
import com.ixverix.stocktapandroid.ui.activity.StockLinkDetailScreen
import com.ixverix.stocktapandroid.ui.activity.TransferDetailScreen
import com.ixverix.stocktapandroid.ui.components.StockTapLogo
import com.ixverix.stocktapandroid.ui.components.rememberAppGraph
import com.ixverix.stocktapandroid.ui.home.HoldingDetailScreen
import com.ixverix.stocktapandroid.ui.home.HomeActions
import com.ixverix.stocktapandroid.ui.home.HomeScreen
import com.ixverix.stocktapandroid.ui.onboarding.OnboardingFlow
import com.ixverix.stocktapandroid.ui.profile.ProfileDestination
import com.ixverix.stocktapandroid.ui.profile.AboutScreen
import com.ixverix.stocktapandroid.ui.profile.AppearanceScreen
import com.ixverix.stocktapandroid.ui.profile.DevicesScreen
import com.ixverix.stocktapandroid.ui.profile.DisplayNameScreen
import com.ixverix.stocktapandroid.ui.profile.NotificationsScreen
import com.ixverix.stocktapandroid.ui.profile.ProfileScreen
import com.ixverix.stocktapandroid.ui.profile.SecuritySettingsScreen
import com.ixverix.stocktapandroid.ui.receive.ClaimLinkScreen
import com.ixverix.stocktapandroid.ui.receive.JoinTapSessionScreen
import com.ixverix.stocktapandroid.ui.receive.PayRequestScreen
import com.ixverix.stocktapandroid.ui.receive.ReceiveScreen
import com.ixverix.stocktapandroid.ui.scan.ScanScreen
import com.ixverix.stocktapandroid.ui.send.SendFlowScreen
import com.ixverix.stocktapandroid.ui.send.SendPrefill
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/** Splash → onboarding → main host, driven by the app phase. */
@Composable
fun AppNavigation() {
    // The graph is remembered for the lifetime of this composition, so the app state and pending
    // deep link read below come from one shared instance.
    val graph = rememberAppGraph()
    val state by graph.appState.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so bootstrap runs once when this composable first enters composition and not
    // on every recomposition.
    LaunchedEffect(Unit) { graph.appState.bootstrap() }

    // Crossfades whenever the phase value changes, for example from LOADING to READY. The content
    // lambda receives the phase being shown, not the outer state, so an outgoing screen keeps
    // rendering its own phase during the fade.
    AnimatedContent(
        targetState = state.phase,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "phase",
    ) { phase ->
        when (phase) {
            // Shown until bootstrap moves the phase on; it has no navigation of its own.
            AppPhase.LOADING -> SplashView()
            AppPhase.ONBOARDING -> OnboardingFlow()
            // The nav host exists only in READY, so a deep link set during loading or onboarding
            // stays pending until this branch is composed.
            AppPhase.READY -> ReadyNavHost(graph)
        }
    }
}

/**
 * A full-screen canvas background with the logo centred.
 */
@Composable
private fun SplashView() {
    val colors = StockTapTheme.colors
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        contentAlignment = Alignment.Center,
    ) {
        StockTapLogo(size = 72.dp)
    }
}

/**
 * Builds the signed-in back stack with MAIN as the root entry. All other routes are pushed above
 * it and popped back to it.
 */
@Composable
private fun ReadyNavHost(graph: AppGraph) {
    val nav = rememberNavController()
    val pendingLink by graph.pendingDeepLink.collectAsStateWithLifecycle()

    // Consume any pending deep link and route it.
    LaunchedEffect(pendingLink) {
        // A null value means nothing to route. A clear below also relaunches this effect with
        // null, which exits here.
        val link = pendingLink ?: return@LaunchedEffect
        // The link is cleared before navigating so it is routed only once. Because the key returns
        // to null, a later link equal to this one still changes the key and relaunches the effect.
        graph.pendingDeepLink.value = null
        nav.open(link)
    }

    // MAIN is the start destination, so the popBackStack(Routes.MAIN, false) calls below always
    // have an entry to stop at.
    NavHost(navController = nav, startDestination = Routes.MAIN) {
        composable(Routes.MAIN) { MainTabs(nav) }
        composable(
            Routes.HOLDING,
            arguments = listOf(navArgument("ticker") { type = NavType.StringType }),
        ) { entry ->
            val ticker = entry.arguments?.getString("ticker") ?: return@composable
            // If the ticker argument is missing, the entry returns before this call and shows an
            // empty screen. Sending from the holding pushes the send route above this detail
            // screen.
            HoldingDetailScreen(
                ticker = ticker,
                onBack = { nav.popBackStack() },
                onSend = { ticker ->
                    nav.navigate(Routes.send(SendPrefill(ticker = ticker)))
                },
            )
        }
        composable(
            Routes.TRANSFER,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            // A missing id reaches the screen as an empty string rather than null.
            TransferDetailScreen(transferId = id, onBack = { nav.popBackStack() })
        }
        composable(
            Routes.STOCK_LINK,
            arguments = listOf(navArgument("code") { type = NavType.StringType }),
        ) { entry ->
            val code = entry.arguments?.getString("code").orEmpty()
            // A missing code reaches the screen as an empty string.
            StockLinkDetailScreen(code = code, onBack = { nav.popBackStack() })
        }
        composable(
            Routes.SEND,
            arguments = listOf(
                navArgument("ticker") { type = NavType.StringType; defaultValue = "" },
                navArgument("method") { type = NavType.StringType; defaultValue = "" },
                navArgument("username") { type = NavType.StringType; defaultValue = "" },
                navArgument("amount") { type = NavType.StringType; defaultValue = "" },
                navArgument("mode") { type = NavType.StringType; defaultValue = "" },
                navArgument("request") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { entry ->
            val args = entry.arguments
            // Each optional argument defaults to an empty string, and ifEmpty turns that back into
            // null. Only a positive amount survives: "0", "-3" or a null parse result gives no
            // amount. For example, amount "12.5" with mode "x" becomes
            // TransferAmount(AmountMode.from("x"), 12.5).
            val amount = parseDecimal(args?.getString("amount"))
            val prefill = SendPrefill(
                ticker = args?.getString("ticker").orEmpty().ifEmpty { null },
                method = args?.getString("method").orEmpty().ifEmpty { null }?.let { TransferMethod.from(it) },
                username = args?.getString("username").orEmpty().ifEmpty { null },
                amount = amount?.takeIf { it.signum() > 0 }?.let {
                    // The mode is read only when a positive amount exists; AmountMode.from
                    // receives the raw string, possibly empty.
                    TransferAmount(AmountMode.from(args?.getString("mode")), it)
                },
                isRequest = args?.getBoolean("request") ?: false,
            )
            // Closing pops every entry above MAIN and keeps MAIN, because the inclusive flag is
            // false. This also removes a scanner, holding or receive screen left beneath the send
            // flow.
            SendFlowScreen(prefill = prefill, onClose = { nav.popBackStack(Routes.MAIN, false) })
        }
        composable(Routes.RECEIVE) {
            // Requesting money reuses the send flow with the REQUEST method and the request flag
            // set.
            ReceiveScreen(
                onBack = { nav.popBackStack() },
                onRequest = {
                    nav.navigate(Routes.send(SendPrefill(method = TransferMethod.REQUEST, isRequest = true)))
                },
            )
        }
        // The scanner hands a scanned link to the same router used for incoming deep links.
        composable(Routes.SCAN) {
            // Scan is popped before routing, so the target screen takes the scanner's place, and
            // Back from it skips the camera.
            ScanScreen(
                onBack = { nav.popBackStack() },
                onLink = { link ->
                    nav.popBackStack()
                    nav.open(link)
                },
            )
        }
        composable(
            Routes.JOIN_TAP,
            arguments = listOf(navArgument("token") { type = NavType.StringType }),
        ) { entry ->
            val token = entry.arguments?.getString("token").orEmpty()
            // Like the other link-driven screens, closing returns straight to MAIN, whatever
            // entries were stacked in between.
            JoinTapSessionScreen(token = token, onClose = { nav.popBackStack(Routes.MAIN, false) })
        }
        // Opened by the Claim deep link; an empty code is passed through as is.
        composable(Routes.CLAIM, arguments = listOf(navArgument("code") { type = NavType.StringType })) { entry ->
            val code = entry.arguments?.getString("code").orEmpty()
            ClaimLinkScreen(code = code, onClose = { nav.popBackStack(Routes.MAIN, false) })
        }
        // Opened by the Request deep link; closing pops back to MAIN.
        composable(Routes.PAY_REQUEST, arguments = listOf(navArgument("code") { type = NavType.StringType })) { entry ->
            val code = entry.arguments?.getString("code").orEmpty()
            PayRequestScreen(code = code, onClose = { nav.popBackStack(Routes.MAIN, false) })
        }
        // The settings screens below are reached only from the profile tab and each simply pops
        // itself on back.
        composable(Routes.DISPLAY_NAME) {
            DisplayNameScreen(onBack = { nav.popBackStack() })
        }
        composable(Routes.SECURITY) {
            SecuritySettingsScreen(onBack = { nav.popBackStack() })
        }
        composable(Routes.APPEARANCE) {
            AppearanceScreen(onBack = { nav.popBackStack() })
        }
        composable(Routes.NOTIFICATIONS) {
            NotificationsScreen(onBack = { nav.popBackStack() })
        }
        composable(Routes.DEVICES) {
            DevicesScreen(onBack = { nav.popBackStack() })
        }
        composable(Routes.ABOUT) {
            AboutScreen(onBack = { nav.popBackStack() })
        }
    }
}

/** Routes a resolved deep link onto the nav stack. */
fun NavHostController.open(link: DeepLink) {
    // Every link pushes a route above the current entry. A User link prefills only the recipient,
    // while a Send link also carries its amount and ticker. AuthCallback is deliberately left
    // without navigation here.
    when (link) {
        is DeepLink.User -> navigate(Routes.send(SendPrefill(username = link.username)))
        is DeepLink.Send -> navigate(Routes.send(SendPrefill(username = link.username, amount = link.prefill.amount, ticker = link.prefill.ticker)))
        is DeepLink.Claim -> navigate(Routes.claim(link.code))
        is DeepLink.Request -> navigate(Routes.payRequest(link.code))
        is DeepLink.TapSession -> navigate(Routes.joinTap(link.token))
        is DeepLink.AuthCallback -> Unit
    }
}

/**
 * Holds the three bottom tabs inside the single MAIN route.
 */
@Composable
private fun MainTabs(nav: NavHostController) {
    val colors = StockTapTheme.colors
    // Stores the tab index, not the enum, so it survives configuration change and state
    // restoration.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // The index selects from MainTab.entries, so the enum's declaration order fixes which tab each
    // index means. Index 0 is whichever tab is declared first.
    val tab = MainTab.entries[selected]

    // Status-bar padding is applied to the whole column, while the bottom bar takes the
    // navigation-bar insets itself.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        // Weight 1 gives the tab content all the height left over after the bottom bar is
        // measured.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (tab) {
                // Only the selected tab's screen is composed; the others leave composition when
                // their tab is not selected.
                MainTab.HOME -> HomeScreen(
                    HomeActions(
                        onMethod = { method ->
                            when (method) {
                                // Scan is the one method that opens the scanner. Every other
                                // method opens the send flow prefilled with that method.
                                TransferMethod.SCAN -> nav.navigate(Routes.SCAN)
                                else -> nav.navigate(Routes.send(SendPrefill(method = method)))
                            }
                        },
                        onHolding = { holding -> nav.navigate(Routes.holding(holding.asset.ticker)) },
                        onActivity = { item -> nav.openActivity(item) },
                        onSeeAllActivity = { selected = MainTab.ACTIVITY.ordinal },
                        onProfile = { selected = MainTab.PROFILE.ordinal },
                        onReceive = { nav.navigate(Routes.RECEIVE) },
                    ),
                )
                // Activity rows use the same routing as the home screen's recent activity.
                MainTab.ACTIVITY -> ActivityScreen(onItem = { item -> nav.openActivity(item) })
                // Each profile destination maps to exactly one pushed route; the when is
                // exhaustive over the shown cases.
                MainTab.PROFILE -> ProfileScreen(onNavigate = { dest ->
                    when (dest) {
                        ProfileDestination.RECEIVE -> nav.navigate(Routes.RECEIVE)
                        ProfileDestination.DISPLAY_NAME -> nav.navigate(Routes.DISPLAY_NAME)
                        ProfileDestination.SECURITY -> nav.navigate(Routes.SECURITY)
                        ProfileDestination.APPEARANCE -> nav.navigate(Routes.APPEARANCE)
                        ProfileDestination.NOTIFICATIONS -> nav.navigate(Routes.NOTIFICATIONS)
                        ProfileDestination.DEVICES -> nav.navigate(Routes.DEVICES)
                        ProfileDestination.ABOUT -> nav.navigate(Routes.ABOUT)
                    }
                })
            }
        }

        // Colours come from the app theme, and tonal elevation 0 keeps the bar flat on the surface
        // colour.
        NavigationBar(
            modifier = Modifier.fillMaxWidth(),
            containerColor = colors.surface,
            contentColor = colors.ink,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets.navigationBars,
        ) {
            // Each item's index equals its position in entries, matching how selected is read
            // above.
            MainTab.entries.forEachIndexed { index, item ->
                NavigationBarItem(
                    selected = selected == index,
                    onClick = { selected = index },
                    icon = {
                        val vector = when (item) {
                            // The selected tab shows the rounded icon, and the others show the
                            // outlined variant.
                            MainTab.HOME -> if (selected == index) Icons.Rounded.Home else Icons.Outlined.OutlinedHome
                            MainTab.ACTIVITY -> if (selected == index) Icons.Rounded.History else Icons.Outlined.OutlinedHistory
                            MainTab.PROFILE -> if (selected == index) Icons.Rounded.Person else Icons.Outlined.OutlinedPerson
                        }
                        Icon(vector, contentDescription = item.title)
                    },
                    label = { Text(item.title, style = STType.caption) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.ink,
                        selectedTextColor = colors.ink,
                        unselectedIconColor = colors.inkTertiary,
                        unselectedTextColor = colors.inkTertiary,
                        indicatorColor = colors.surfaceMuted,
                    ),
                )
            }
        }
    }
}

/** Routes an activity row to its detail screen: a transfer, else a stock link. */
private fun NavHostController.openActivity(item: ActivityItem) {
    // A transfer id takes precedence: the return skips the link check. An item with neither field
    // set opens nothing.
    item.transferId?.let { navigate(Routes.transfer(it)); return }
    item.linkCode?.let { navigate(Routes.stockLink(it)) }
}
