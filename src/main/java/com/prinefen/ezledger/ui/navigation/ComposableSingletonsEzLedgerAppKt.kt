package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavBackStackEntry

import com.prinefen.ezledger.ui.screens.integrations.IntegrationsScreen
import com.prinefen.ezledger.ui.screens.tutorial.TutorialScreen

/**
 * Each lambda captures no state, so one shared instance serves every composition. The first
 * argument is the group key the composer uses for that lambda; keep keys distinct between lambdas.
 */
internal object `ComposableSingletons$EzLedgerAppKt` {
    // Destination content showing the integrations screen
    @Suppress("UNCHECKED_CAST")
    internal var `lambda$-261955300`: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(
            -261955300,
            false,
            @Composable { _: AnimatedContentScope, _: NavBackStackEntry ->
                IntegrationsScreen()
            },
        ) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>
        /**
         * Only this object may replace the instance; everything else reads the shared one.
         */
        private set

    // Destination content showing the tutorial screen
    @Suppress("UNCHECKED_CAST")
    internal var `lambda$718795482`: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(
            718795482,
            false,
            @Composable { _: AnimatedContentScope, _: NavBackStackEntry ->
                TutorialScreen()
            },
        ) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>
        private set
}
