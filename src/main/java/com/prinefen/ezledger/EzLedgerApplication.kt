package com.prinefen.ezledger

import android.app.Application
import androidx.work.Configuration
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.rules.EzLedgerRuleConfig

/**
 * The process-wide application: creates the [AppContainer] on start. It also configures WorkManager
 * on demand (this build has no manifest merger, so WorkManager's startup provider is not declared).
 */
class EzLedgerApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // The background notices keep the server's last wording from the first worker run on.
        WpRuntimeConfigApi.initialize(this)
        EzLedgerRuleConfig.restore(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
