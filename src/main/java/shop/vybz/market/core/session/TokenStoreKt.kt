@file:JvmName("TokenStoreKt")

package shop.vybz.market.core.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Top-level delegate so a single DataStore instance backs the "customer_session" file.
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "customer_session")
