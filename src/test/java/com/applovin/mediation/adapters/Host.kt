package com.applovin.mediation.adapters

import android.os.Bundle
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters
import java.lang.reflect.Proxy

/**
 * The mediation host's side of an adapter, for the tests and the example: the parameters that it hands over
 * (by method name, e.g. "isTesting" to true) and a listener of every kind that records each callback.
 */
class Host(private val print: Boolean = false) {
    val calls = mutableListOf<String>()

    private val listener = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf(MaxAdapter.OnCompletionListener::class.java, MaxSignalCollectionListener::class.java,
            MaxInterstitialAdapterListener::class.java, MaxRewardedAdapterListener::class.java),
    ) { _, method, args ->
        val call = "${method.name}(${args.orEmpty().joinToString()})"
        calls += call
        if (print) println(call)
        null
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> listener() = listener as T

    @Suppress("UNCHECKED_CAST")
    fun <T> parameters(vararg values: Pair<String, Any?>): T {
        val all = mapOf("isTesting" to false, "getServerParameters" to Bundle()) + values
        return Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(MaxAdapterInitializationParameters::class.java, MaxAdapterSignalCollectionParameters::class.java,
                MaxAdapterResponseParameters::class.java),
        ) { _, method, _ -> all[method.name] } as T
    }
}
