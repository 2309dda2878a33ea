/*
 * Robolectric tests of the Welredor SDK running against a local SdkServer that records requests,
 * events, aliases, errors and metrics. Tests create instances through start, which also records
 * them, then make SDK calls and use await to poll either the server's records or the SDK's own
 * state, triggers and script calls. engineTracker logs every call the SDK reports with trackCall,
 * so tests can check what the script was given. tearDown closes every instance, waits up to 2
 * seconds for any still running, then closes the server.
 */
package com.welredor.android

import android.app.Application
import android.net.Uri
import com.welredor.android.engine.EngineTracker
import com.welredor.android.identify.AliasProvider
import com.welredor.android.internal.Method
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.SdkState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.sdk.SdkServer
import java.util.Collections
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WelredorTest {

    private lateinit var server: SdkServer
    /**
     * JUnit creates a new test-class instance for each test, so every test gets a fresh project id
     * and API key.
     */
    private val projectId = UUID.randomUUID()
    private val apiKey = UUID.randomUUID()
    private val started = mutableListOf<Welredor>()
    /**
     * A synchronized list, so the SDK's trackCall adds and the test's reads inside await each
     * happen under one lock.
     */
    private val scriptCalls = Collections.synchronizedList(mutableListOf<Pair<String, Map<String, String>>>())
    private val engineTracker = object : EngineTracker {
        override fun trackCall(name: String, args: Map<String, String>) {
            // Records each reported script call as its name paired with its arguments.
            scriptCalls += name to args
        }
    }

    @Before
    fun setUp() {
        // Port 0 leaves the choice of a free port to the system; apiUrl and cdnUrl report the
        // resulting addresses.
        server = SdkServer(0)
    }

    @After
    fun tearDown() {
        started.forEach { it.close() }
        // let the closed SDKs stop their loops before the environment goes
        val end = System.currentTimeMillis() + 2000
        // The wait ends early as soon as no instance reports Running.
        while (System.currentTimeMillis() < end && started.any { it.currentMetrics.sdkState == SdkState.Running }) Thread.sleep(20)
        server.close()
    }

    /**
     * Every instance goes into started as it is created, so tearDown closes it even when an
     * assertion fails.
     */
    private fun start(
        identity: String? = null,
        customAliases: List<Alias> = emptyList(),
        aliasProviders: List<AliasProvider> = emptyList()
    ) = Welredor(
        RuntimeEnvironment.getApplication(), projectId, apiKey, aliasProviders, identity, customAliases,
        server.apiUrl(), server.cdnUrl(), engineTracker, 50L
    ).also { started += it }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // check throws IllegalStateException with the given description once 20 seconds have
            // passed.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            // Runs work posted to the main looper each turn, which Robolectric would otherwise
            // hold back.
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /**
     * Only events whose name field matches are returned, in the order the server recorded them.
     */
    private fun sent(name: String) = server.events().filter { it["name"] == name }

    @Test
    fun startFetchesTheConfigurationAndRunsOnTheCachedOneWhenTheCdnFails() {
        start().eventTracker().track("app_started")
        await("event published") { sent("app_started").isNotEmpty() }
        await("script reaction") { started[0].getCurrentReactions() == mapOf("welcome" to listOf(2)) }
        assertTrue(server.requests().contains("GET /cdn/config/$projectId.json"))
        // Every request the server received must carry this test's API key.
        assertTrue(server.apiKeys().all { it == apiKey.toString() })
        // The first instance is closed before the server's configuration is broken, so the second
        // start cannot fetch a valid one.
        started[0].close()

        server.setConfig("not a configuration")
        start().eventTracker().track("second_start")
        // The second instance still publishes even though the CDN now serves an invalid
        // configuration.
        await("event published with the cached configuration") { sent("second_start").isNotEmpty() }
    }

    @Test
    fun aTooNewMinimumVersionStopsTheSdk() {
        // Raises the served minimumVersion from 10 to 16, which the test expects to stop the SDK.
        server.setConfig(server.config().replace("\"minimumVersion\": 10", "\"minimumVersion\": 16"))
        val welredor = start()
        welredor.eventTracker().track("app_started")
        await("configuration fetched") { server.requests().contains("GET /cdn/config/$projectId.json") }
        // Absence cannot be awaited, so a fixed 1.5-second pause gives any event or script fetch
        // time to appear first.
        Thread.sleep(1500)
        assertTrue(server.events().isEmpty())
        assertFalse(server.requests().any { it.startsWith("GET /cdn/script/") })
        // SdkState.Stopped(null) is compared by equality; the null argument is part of the
        // expected state.
        assertEquals(SdkState.Stopped(null), welredor.currentMetrics.sdkState)
    }

    @Test
    fun aFetchedConfigurationSwitchingTheSdkOffStopsIt() {
        start().eventTracker().track("app_started")
        await("running") { started[0].currentMetrics.sdkState == SdkState.Running }
        started[0].close()
        // The first run left a valid configuration behind. Only the second instance's fetch brings
        // the raised minimumVersion, and it is expected to switch that instance from running to
        // Stopped.
        server.setConfig(server.config().replace("\"minimumVersion\": 10", "\"minimumVersion\": 16"))
        val welredor = start()
        await("stopped by the fetched configuration") { welredor.currentMetrics.sdkState == SdkState.Stopped(null) }
    }

    @Test
    fun trackedEventWithNestedPropertiesIsPublishedAndFedToTheScript() {
        val welredor = start()
        welredor.eventTracker().track(
            "Pageview",
            EventProperties.from("article" to EventProperties.from("id" to 7, "description" to "Nelson", "type" to "pdf"))
        )
        await("event published") { sent("Pageview").isNotEmpty() }
        val article = sent("Pageview")[0]["properties"].let { (it as Map<*, *>)["article"] as Map<*, *> }
        // The published id is expected back as 7.0, a Double, in the properties as the server
        // reports them.
        assertEquals(mapOf("id" to 7.0, "description" to "Nelson", "type" to "pdf"), article)
        assertEquals("GB", sent("Pageview")[0]["country"])
        assertNotNull(sent("Pageview")[0]["visit_id"])
        await("event processed by the script") {
            // The script's process_events call must include the event's nested string value in its
            // events argument.
            scriptCalls.any { it.first == "process_events" && it.second.getValue("events").contains("\"Nelson\"") }
        }
        await("segment from the script") { welredor.getCurrentSegments() == listOf(1) }
    }

    @Test
    fun segmentEventsCarryTheVisitIdOfTheTrackedEvents() {
        start().eventTracker().track("Pageview")
        await("segment entered and page view published") { sent("segment_entered").isNotEmpty() && sent("Pageview").isNotEmpty() }
        assertNotNull(sent("Pageview")[0]["visit_id"])
        // The segment_entered event the SDK raises must share the visit id of the Pageview that
        // led to it.
        assertEquals(sent("Pageview")[0]["visit_id"], sent("segment_entered")[0]["visit_id"])
    }

    @Test
    fun identityCustomAliasesAndAliasPropertiesArePublished() {
        // An anonymous subclass exposes setAlias through signIn, so the provider's alias is set
        // only after the SDK has started.
        val appProvider = object : AliasProvider("app") {
            fun signIn() = setAlias("member-5", mapOf("plan" to "gold"))
        }
        val welredor = start(identity = "reader-1", customAliases = listOf(Alias("crm", "c-9")), aliasProviders = listOf(appProvider))
        appProvider.signIn()
        await("aliases published") {
            // Pairs each alias's tag with its identity; containsAll allows other aliases too. The
            // identity passed to start appears under the tag default.
            server.aliases().map { it["tag"] to it["identity"] }
                .containsAll(listOf("default" to "reader-1", "crm" to "c-9", "app" to "member-5"))
        }
        await("alias properties published") { server.properties().values.contains(mapOf("plan" to "gold")) }

        // Setting the crm alias to null is expected to publish that tag with a null identity.
        welredor.setIdentity(listOf(Alias("crm", null)))
        await("alias cleared") { server.aliases().any { it["tag"] == "crm" && it["identity"] == null } }
    }

    @Test
    fun pageContextReachesTheEvents() {
        val welredor = start()
        // Page context set before track is copied onto the event; domain is expected to be the
        // URL's host.
        welredor.setTitle("Trafalgar")
        welredor.setUrl(Uri.parse("https://magazine.example/issues/12"))
        welredor.setReferrer(Uri.parse("https://search.example/"))
        welredor.eventTracker().track("Pageview")
        await("event published") { sent("Pageview").isNotEmpty() }
        val event = sent("Pageview")[0]
        assertEquals(
            listOf("Trafalgar", "https://magazine.example/issues/12", "https://search.example/", "magazine.example"),
            listOf(event["title"], event["url"], event["referrer"], event["domain"])
        )
    }

    @Test
    fun triggersFollowTheScriptsQueryStatesUntilClosed() {
        val welredor = start()
        val reactions = Collections.synchronizedList(mutableListOf<List<Int>>())
        val segments = Collections.synchronizedList(mutableListOf<List<Int>>())
        // Both reaction queries add to the same list, and the first is closed before any event is
        // tracked.
        val reactionAction = welredor.triggersProvider().queryReactions("welcome", Method { reactions += it })
        welredor.triggersProvider().querySegments(Method { segments += it })
        reactionAction.close()
        val welcome = welredor.triggersProvider().queryReactions("welcome", Method { reactions += it })
        welredor.eventTracker().track("app_started")
        welredor.eventTracker().track("Pageview")
        await("reaction and segment") { reactions.lastOrNull() == listOf(2) && segments.lastOrNull() == listOf(1) }
        // The list must hold exactly two entries: an empty list, then [2].
        assertEquals(listOf(emptyList<Int>(), listOf(2)), reactions.toList())
        welcome.close()
    }

    @Test
    fun scriptErrorsGoToTheErrorTableWithinTheQuotaAndArePublished() {
        val welredor = start()
        // Waits for each error to arrive before tracking the next, so the server's count goes to
        // 1, then 2.
        for (expected in listOf(1, 2)) {
            welredor.eventTracker().track("script_error", EventProperties.from("n" to expected))
            await("error $expected published") { server.errors().size == expected }
        }
        welredor.eventTracker().track("script_error", EventProperties.from("n" to 3))
        // Waits until the script has been given the third event, then pauses, so a third error
        // would have had time to arrive.
        await("third event processed") { scriptCalls.any { it.second["events"]?.contains("\"n\":3") == true } }
        Thread.sleep(1000)
        // The error count stays at 2 after the third script_error event.
        assertEquals(2, server.errors().size)
        assertTrue((server.errors()[0]["error_message"] as String).startsWith("script_error event"))
        assertEquals("Android SDK v1.1.0 (15)", server.errors()[0]["additional_details"])
    }

    @Test
    fun metricsAreKeptAndPublished() {
        val welredor = start()
        welredor.eventTracker().track("app_started")
        await("metrics published") {
            server.metrics().map { it["name"] }.containsAll(listOf("initialisation_time_ms", "api_call_track_event"))
        }
        assertEquals(SdkState.Running, welredor.currentMetrics.sdkState)
        // After one track call the latency metrics hold an entry for TRACK_EVENT.
        assertTrue(welredor.currentMetrics.latencyInMs.containsKey(ApiFunction.TRACK_EVENT))
    }

    @Test
    fun lookalikeAndThirdPartyDataReachTheScript() {
        val welredor = start(identity = "reader-1")
        val environment = Collections.synchronizedList(mutableListOf<Map<String, Any>>())
        welredor.triggersProvider().triggerActionMap(3, Method { environment += it })
        await("environment in the script") {
            // The environment is only accepted once third-party census data and a lookalike entry
            // have both reached the script.
            environment.lastOrNull()?.let {
                (it["third_party"] as Map<*, *>)["census"] == mapOf("urban" to true, "age-35-44" to true) &&
                    (it["lookalike"] as Map<*, *>).containsKey("history-buffs")
            } == true
        }
    }

    @Test
    fun closeStopsTheSdk() {
        val welredor = start()
        welredor.eventTracker().track("before_close")
        await("event published") { sent("before_close").isNotEmpty() }
        welredor.close()
        await("stopped") { welredor.currentMetrics.sdkState == SdkState.Stopped(null) }
        // Tracking after close does not throw; the test only checks that nothing is published.
        welredor.eventTracker().track("after_close")
        Thread.sleep(1500)
        assertTrue(sent("after_close").isEmpty())
    }

    @Test
    fun clearPersistentDataForgetsTheUser() {
        val first = start()
        first.eventTracker().track("first")
        await("first event published") { sent("first").isNotEmpty() }
        first.close()
        await("stopped") { first.currentMetrics.sdkState == SdkState.Stopped(null) }
        // clearPersistentData runs on a separate thread, and join waits for it before the next
        // instance starts.
        Thread { Welredor.clearPersistentData(RuntimeEnvironment.getApplication(), projectId) }.apply { start(); join() }

        start().eventTracker().track("second")
        await("second event published") { sent("second").isNotEmpty() }
        // A new user id after clearing shows the stored user was forgotten.
        assertNotEquals(sent("first")[0]["user_id"], sent("second")[0]["user_id"])
    }
}
