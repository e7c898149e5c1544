/*
 * Builds each service as a provider wrapped around a Feign client for its interface, with all
 * clients sharing one Jackson mapper. The base URL is looked up again for each new client, so
 * setting or changing the property affects only services created afterwards. An unset or blank
 * property stops creation with an IllegalStateException that names it.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.api.HierarchyService;
import cern.nxcals.service.client.api.VariableService;
import cern.nxcals.service.client.api.internal.InternalSystemService;
import cern.nxcals.service.client.providers.feign.EntityClient;
import cern.nxcals.service.client.providers.feign.HierarchyClient;
import cern.nxcals.service.client.providers.feign.SystemClient;
import cern.nxcals.service.client.providers.feign.VariableClient;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import feign.Feign;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

/**
 * Creates the service clients. Each reads the service's base URL from the system property
 * {@value #SERVICE_URL_PROPERTY} when it is created; a 404 from the service makes a find return null.
 */
public final class ServiceClientFactory {
    public static final String SERVICE_URL_PROPERTY = "nxcals.service.url";

    /**
     * Shared by the encoder and decoder of every client. java.time values are written as ISO-8601
     * text instead of numbers, and response fields that the domain classes lack are ignored rather
     * than failing the decode.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Static factory only; it is never instantiated.
     */
    private ServiceClientFactory() {
    }

    public static InternalSystemService createSystemService() {
        return new SystemProvider(createClient(SystemClient.class));
    }

    public static EntityService createEntityService() {
        return new EntityProvider(createClient(EntityClient.class));
    }

    public static VariableService createVariableService() {
        return new VariableProvider(createClient(VariableClient.class));
    }

    public static HierarchyService createHierarchyService() {
        return new HierarchyProvider(createClient(HierarchyClient.class));
    }

    private static <T> T createClient(Class<T> type) {
        String url = System.getProperty(SERVICE_URL_PROPERTY);
        // A blank value counts as unset.
        if (url == null || url.isBlank()) {
            throw new IllegalStateException("Set the system property " + SERVICE_URL_PROPERTY
                    + " to the NXCALS service's base URL, e.g. -D" + SERVICE_URL_PROPERTY + "=http://127.0.0.1:19090");
        }
        // dismiss404 makes Feign return null instead of throwing on a 404, which is how the find
        // methods report that nothing matched.
        return Feign.builder().encoder(new JacksonEncoder(MAPPER)).decoder(new JacksonDecoder(MAPPER))
                .dismiss404().target(type, url);
    }
}
