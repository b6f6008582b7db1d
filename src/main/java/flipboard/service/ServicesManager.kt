/*
 * Caches the service configuration parsed from the remote watched services.json in three forms: by
 * id, by content domain, and as the read-later list. The file is loaded when the object is first
 * initialised. It is loaded again on each update that ServicesFileWatcher forwards, and on each
 * refresh call. Each load builds fresh maps before assigning the fields. If parsing yields null,
 * the previous data stays. Until a load succeeds, the getters return empty collections.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

object ServicesManager {

    private var servicesById: Map<String,ConfigService>? = null
    private var servicesByDomain : Map<String, ConfigService>? = null
    private var readLaterServices : List<ConfigService>? = null

    init {
        val file = FlipboardManager.instance.getRemoteWatchedFile("services.json")
        loadServices(file)
        file.observeUpdates().doOnNext(ServicesFileWatcher).subscribe()
    }

    /** Reads the services file again. */
    @JvmStatic
    fun refresh() {
        loadServices(FlipboardManager.instance.getRemoteWatchedFile("services.json"))
    }

    @JvmStatic
    fun onServicesFileChanged(file : RemoteWatchedFile) {
        loadServices(file)
    }

    @JvmStatic
    private fun loadServices(file: RemoteWatchedFile) {
        file.readBytes().let {
            val configServices = JsonSerializationWrapper.fromJson(it, ConfigServices::class.java)
            if (configServices != null) {
                // Linked maps keep the file's order, and a later entry with the same id or domain
                // replaces the earlier one.
                val servicesById = LinkedHashMap<String, ConfigService>()
                val servicesByDomain = LinkedHashMap<String, ConfigService>()
                for (service in configServices.services) {
                    service.fromServer = true
                    servicesById.put(service.id, service)

                    service.contentDomainURLs?.forEach {
                        servicesByDomain.put(it, service)
                    }
                }
                // Read-later services go into the id map after the main list, so they override a
                // main service with the same id. They are not added to the domain map.
                configServices.readLaterServices?.forEach {
                    servicesById.put(it.id, it)
                }

                readLaterServices = configServices.readLaterServices
                this.servicesById = servicesById
                this.servicesByDomain = servicesByDomain
            }
        }
    }

    @JvmStatic
    fun getServicesById(): Map<String, ConfigService> {
        return this.servicesById ?: mapOf()
    }

    /** Whether the services file lists [service]. */
    @JvmStatic
    fun hasService(service: String?): Boolean = service != null && getServicesById().containsKey(service)

    @JvmStatic
    fun getServicesByDomain(): Map<String, ConfigService> {
        return this.servicesByDomain ?: mapOf()
    }

    @JvmStatic
    fun getReadLaterServices(): List<ConfigService> {
        return this.readLaterServices ?: listOf()
    }

}
