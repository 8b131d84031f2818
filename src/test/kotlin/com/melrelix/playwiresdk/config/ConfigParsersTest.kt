/*
 * Feeds JSON text to three config parsers and checks what each hands to its callback: the ramp
 * format goes through PWRampConfigParser and an adapter into a PWConfig, the platform format
 * parses straight into a PWConfig, and the PM format parses into a PMConfig. Each helper reads its
 * result right after the parse call returns, so it relies on the callback having run by then, and
 * a null result means the input was rejected. A writer on the shared logger records every entry as
 * "LEVEL message", so tests can match the success and error tags.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LogWriter
import com.melrelix.playwiresdk.logger.LoggerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigParsersTest {
    private val logged = mutableListOf<String>()

    @Before
    fun captureLog() {
        // INFO lets entries below ERROR through as well, which the success check in the ramp test
        // needs.
        LoggerImpl.shared.currentLevel = LogLevel.INFO
        // Each test instance has its own fresh list, so the error counts asserted in one test hold
        // only entries logged while that test ran.
        LoggerImpl.shared.addWriter(object : LogWriter {
            override fun write(level: LogLevel, message: String) { logged += "$level $message" }
        })
    }

    private fun parseRamp(json: String): PWConfig? {
        var result: PWConfig? = null
        // The ramp JSON is read by PWRampConfigParser, and the adapter then turns that result into
        // the platform PWConfig, so ramp fields end up under platform names.
        PWRampToPlatformAdapterConfigParser(PWRampConfigParser()).parseConfig(json) { result = it }
        return result
    }

    private fun parsePlatform(json: String): PWConfig? {
        var result: PWConfig? = null
        PWPlatformConfigParser().parseConfig(json) { result = it }
        return result
    }

    private fun parsePM(json: String): PMConfig? {
        var result: PMConfig? = null
        // The PM parser is called through parseConfigData rather than parseConfig.
        PMConfigParser().parseConfigData(json) { result = it }
        return result
    }

    @Test
    fun rampConfigParsesIntoPWConfig() {
        // Two entries are malformed on purpose: the size [1] has no height, and the unit type
        // "something_new" names no known mode. The assertions below expect both to be dropped
        // rather than failing the whole parse.
        val config = parseRamp("""
            {"settings":{"publisherId":1024,"gamAppId":"ca-app-pub-1~2","appLovinAppId":"al-key",
              "storeUrl":"https://store.example/app","timeout":1500,"geo":true,
              "amazon":{"enabled":true,"id":"amzn-app"},
              "analytics":{"enabled":true,"url":"https://cdn.analytics.example/events","samplingRate":0.5},
              "lorvemexConfig":{"enabled":true,"propertyId":"abcdefghijklmnopqrstuvwxyz0"}},
             "adUnits":[
              {"alias":"banner_main","unit":"banner","code":"/1/banner","sizes":[[320,50],[300,250],[1]],
               "refresh":{"type":"hybrid","rate":30},"appLovinUnitId":"al-banner","appLovinRatio":0.25,
               "bids":[{"bidder":"amazon","params":{"adUnitId":"amzn-slot"}}]},
              {"alias":"inter","unit":"interstitial","code":"/1/inter"},
              {"alias":"odd","unit":"something_new","code":"/1/odd"}]}
        """.trimIndent())!!

        // Each alias becomes the unit name, and the unit "odd" is missing, so a unit with an
        // unknown type is skipped.
        assertEquals(listOf("banner_main", "inter"), config.adUnits.map { it.name })
        val banner = config.adUnits[0]
        assertEquals(PWAdMode.Banner, banner.mode)
        assertEquals("/1/banner", banner.gadUnitId)
        // Only the complete pairs survive: [320,50] and [300,250] are kept and [1] is dropped.
        assertEquals(listOf(320 to 50, 300 to 250), banner.gadSizes!!.map { it.width to it.height })
        // A "hybrid" refresh with rate 30 is expected to set both the automatic and the manual
        // interval to 30.
        assertEquals(30, banner.refresh!!.autoTime)
        assertEquals(30, banner.refresh!!.manualTime)
        assertEquals("al-banner", banner.appLovinUnitId)
        assertEquals(0.25, banner.appLovinRatio!!, 0.0)
        // The amazon bid becomes the unit's single ad unit config, and its serverConfig is
        // "Amazon", the same name as the server config checked below.
        assertEquals("Amazon", banner.adUnitConfigs!!.single().serverConfig)
        assertEquals("amzn-slot", banner.adUnitConfigs!!.single().adUnitId)
        assertEquals(PWAdMode.Interstitial, config.adUnits[1].mode)

        // settings.amazon becomes the only server config, and its timeout, 1500, comes from
        // settings.timeout, not from the amazon block.
        val amazon = config.serverConfigs!!.single()
        assertEquals("Amazon", amazon.name)
        assertEquals(PWAdServerType.Amazon, amazon.serverType)
        assertEquals("amzn-app", amazon.account)
        assertEquals(1500, amazon.timeout)
        assertEquals("ca-app-pub-1~2", config.app.gamAppId)
        assertEquals("al-key", config.app.appLovinAppId)
        assertEquals("https://cdn.analytics.example/events", config.analytics!!.url)
        assertEquals(0.5, config.analytics!!.samplingRate!!, 0.0)
        assertEquals(true, config.lorvemex!!.enabled)
        assertEquals("abcdefghijklmnopqrstuvwxyz0", config.lorvemex!!.propertyId)
        // A successful parse also leaves a success entry in the log.
        assertTrue(logged.any { it.contains("[configParserSuccess]") })
    }

    @Test
    fun platformConfigParses() {
        // Here the platform fields already have their final names (mode, gadUnitId, gadSizes as
        // width and height objects), so the parser maps them one to one.
        val config = parsePlatform("""
            {"app":{"gamAppId":"ca-app-pub-1~2","categories":["IAB1"]},
             "serverConfigs":[{"name":"aps","serverType":"Amazon","account":"amzn-app","timeout":900}],
             "om":{"partnerName":"pw","partnerVersion":"1"},
             "lorvemex":{"enabled":true,"propertyId":"p"},
             "adUnits":[{"name":"banner_main","mode":"Banner","gadUnitId":"/1/banner",
               "gadSizes":[{"width":320,"height":50}],"customTargets":{"k":"v"},
               "adUnitConfigs":[{"serverConfig":"aps","adUnitId":"slot","adSizes":[{"width":320,"height":50}]}],
               "refresh":{"autoTime":30,"manualTime":10,"manualCount":3}}]}
        """.trimIndent())!!

        val unit = config.adUnits.single()
        assertEquals(PWAdMode.Banner, unit.mode)
        assertEquals(mapOf("k" to "v"), unit.customTargets)
        assertEquals("slot", unit.adUnitConfigs!!.single().adUnitId)
        assertEquals(10, unit.refresh!!.manualTime)
        assertEquals(3, unit.refresh!!.manualCount)
        assertEquals(PWAdServerType.Amazon, config.serverConfigs!!.single().serverType)
        assertEquals("pw", config.om!!.partnerName)
        assertEquals(listOf("IAB1"), config.app.categories)
        // When the input has no analytics block, the analytics field stays null.
        assertNull(config.analytics)
    }

    @Test
    fun pmConfigParsesWithItsNetworksAndUnits() {
        val config = parsePM("""
            {"app":{"storeUrl":"https://store.example/app"},
             "networks":{"mock":{"type":"Mock"},"vast1":{"type":"Vast"},"gam1":{"type":"VastGam"}},
             "units":[
              {"name":"inter1","mode":"Interstitial","timeToClose":5,
               "networks":[{"name":"vast1","vast":{"url":"https://cdn.example/vast.xml"}}]},
              {"name":"banner1","mode":"Banner","size":{"width":320,"height":50},
               "refresh":{"autoTime":30,"autoMaxCount":5,"manualTime":10,"manualMaxCount":2},
               "networks":[{"name":"gam1","vastGam":{"code":"/1/video"}},{"name":"mock"}]}]}
        """.trimIndent())!!

        // Network type strings map to PMConfigNetworkType values, keyed by the network's name.
        assertEquals(
            mapOf("mock" to PMConfigNetworkType.Mock, "vast1" to PMConfigNetworkType.Vast, "gam1" to PMConfigNetworkType.VastGam),
            config.networks!!.mapValues { it.value.type })
        // The destructuring expects the units in input order, inter1 first, and needs at least two
        // of them.
        val (inter, banner) = config.units!!
        assertEquals(PMConfigUnitMode.Interstitial, inter.mode)
        assertEquals(5, inter.timeToClose)
        assertEquals("https://cdn.example/vast.xml", inter.networks!!.single().vast!!.url)
        assertEquals(PMConfigUnitMode.Banner, banner.mode)
        assertEquals(320, banner.size!!.width)
        assertEquals("/1/video", banner.networks!![0].vastGam!!.code)
        assertEquals(2, banner.refresh!!.manualMaxCount)
        // An empty object still parses, so every top-level PM field is optional.
        assertNotNull(parsePM("{}"))
    }

    /**
     * Each group clears the log afterwards, so every count covers only that format's rejections.
     */
    @Test
    fun parsersRejectBrokenConfigsWithTheirErrors() {
        // Ramp format: settings.publisherId is required.
        assertNull(parseRamp("""{"settings":{"gamAppId":"x"},"adUnits":[]}"""))
        assertTrue(logged.any { it.startsWith("ERROR [configParser]") })
        logged.clear()

        // Platform format: the mode must name a PWAdMode; app is required.
        assertNull(parsePlatform("""{"app":{"gamAppId":"x"},"adUnits":[{"name":"a","mode":"Video","gadUnitId":"/1"}]}"""))
        assertNull(parsePlatform("""{"adUnits":[]}"""))
        // Two rejections give two configParser error entries, one for the unknown mode and one for
        // the missing app.
        assertEquals(2, logged.count { it.startsWith("ERROR [configParser]") })
        logged.clear()

        // PM format: every unit network must be declared; Vast needs its url; names are unique.
        assertNull(parsePM("""{"networks":{"mock":{"type":"Mock"}},"units":[{"name":"u","mode":"Banner","networks":[{"name":"other"}]}]}"""))
        assertNull(parsePM("""{"networks":{"v":{"type":"Vast"}},"units":[{"name":"u","mode":"Banner","networks":[{"name":"v"}]}]}"""))
        assertNull(parsePM("""{"units":[{"name":"u","mode":"Banner"},{"name":"u","mode":"Interstitial"}]}"""))
        // The undeclared network, the Vast network without a url and the duplicate unit name each
        // log one ConfigValidationError.
        assertEquals(3, logged.count { it.startsWith("ERROR [ConfigValidationError]") })
        // Text that is not JSON gets a tag of its own, separate from the validation errors.
        assertNull(parsePM("not json"))
        assertTrue(logged.any { it.startsWith("ERROR [ConfigJsonParsingError]") })
    }
}
