/*
 * Loads, caches and republishes the app configuration from a remotely watched config.json file. On
 * its first call, getConfigSetting parses the file, subscribes to later updates and caches the
 * result; later calls return the cache. parseConfigSetting merges the device's idiom overrides
 * into the top level and writes a processed copy on the IO scheduler. Each non-null setting that
 * gets stored is also posted on configBus, so subscribers see replacements.
 */
@file:JvmName("ConfigManagerKt")

package flipboard.service

import flipboard.app.FlipboardApplication
import flipboard.json.JsonSerializationWrapper
import flipboard.json.TypeDescriptor
import flipboard.model.ConfigSetting
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.RxBus
import flipboard.toolbox.subscribeOnIo
import flipboard.util.FlipboardUtil
import flipboard.util.reportError
import java.io.File
import rx.Observable

/**
 * Cached result that getConfigSetting returns; it is replaced whenever storeConfigSetting runs.
 */
private var configSetting: ConfigSetting? = null
private val configBus = RxBus<ConfigSetting>()
private val lock = Any()

fun getConfigBus(): RxBus<ConfigSetting> {
    return configBus
}

/**
 * A null argument clears the cache without posting anything; a non-null setting is cached first
 * and then posted to configBus subscribers.
 */
private fun storeConfigSetting(setting: ConfigSetting?) {
    configSetting = setting

    if (setting != null) {
        configBus.post(setting)
    }
}

/**
 * Holding lock makes concurrent first calls wait, so after one of them caches a setting the others
 * return it. When parsing fails, a default ConfigSetting is returned but not cached, so a later
 * call repeats the load and subscribes to updates again.
 */
fun getConfigSetting(): ConfigSetting {
    synchronized(lock) {

        val savedConfig = configSetting
        if (savedConfig != null) {
            return savedConfig
        }

        val file = FlipboardManager.instance.getRemoteWatchedFile("config.json")
        // Re-parse and publish the config whenever the remote file is updated.
        file.observeUpdates().doOnNext({ nullableUpdateFile ->
            val updatedConfig = parseConfigSetting(nullableUpdateFile, false)
            // If an update fails to parse, the current setting is kept.
            if (updatedConfig != null) {
                storeConfigSetting(updatedConfig)
            }
        }).subscribe()

        val setting = parseConfigSetting(file)

        if (setting != null) {
            storeConfigSetting(setting)
            return setting
        } else {
            val fallbackSetting = ConfigSetting()
            reportError(IllegalStateException("Didn't have a valid config.json at launch"), FlipboardUtil.ErrorSeverity.WARNING)
            return fallbackSetting
        }

    }
}

/**
 * Returns null when the bytes cannot be read as a JSON map or the merged map cannot be bound to
 * ConfigSetting.
 */
private fun parseConfigSetting(file: RemoteWatchedFile, useProcessed: Boolean = true): ConfigSetting? {
    // A sibling "_processed" file holds the idiom-merged result and skips re-merging on later
    // launches; an update is merged from the new file itself.
    val processedFile = File(file.localFile().absolutePath + "_processed")
    if (useProcessed && processedFile.exists()) {
        val processedConfigSetting = JsonSerializationWrapper.fromJson(processedFile, ConfigSetting::class.java)
        if (processedConfigSetting != null) {
            return processedConfigSetting
        }
    }

    val configJson = file.readBytes()
    var result: MutableMap<String, Any?>? = null
    try {
        result = JsonSerializationWrapper.fromJson(configJson, object : TypeDescriptor<Map<String, Any>>() {}.getType()) as? MutableMap<String, Any?>
    } catch(e: Exception) {
        return null
    }

    if (result == null) {
        return null
    }

    // we need to extract the idiom portion of the dictionary if it exists
    val config = FlipboardApplication.instance
    val localDevice = config.deviceClass

    // remove the idioms block and merge the right stuff into the top level
    if (result.containsKey("idioms")) {
        // Example: with idioms {"d": {"a": 1}} and deviceClass "d", key a is set to 1 at the top
        // level, overwriting any existing a, and idioms is removed. If the device class has no
        // entry, the idioms block stays in the map.
        val idiomsMap = JavaUtil.getMap(result, "idioms")
        if (idiomsMap.containsKey(localDevice)) {
            val override = JavaUtil.getMap(idiomsMap, localDevice)
            result.putAll(override)
            result.remove("idioms")
        }
    }

    // The merged map is round-tripped through JSON text so it can be bound to ConfigSetting.
    val objectNotation = JsonSerializationWrapper.toJson(result)
    val configSetting = JsonSerializationWrapper.fromJson(objectNotation, ConfigSetting::class.java)
    if (configSetting!=null) {
        val processedSetting = configSetting
        // The processed copy is written asynchronously and any error is only printed. The setting
        // is returned without waiting for the write.
        Observable.just(processedFile).subscribeOnIo().doOnNext({ JsonSerializationWrapper.writeJson(processedSetting, processedFile) }).doOnError({ it.printStackTrace() }).subscribe(ObserverAdapter())
    } else {
        return null
    }

    return configSetting
}
