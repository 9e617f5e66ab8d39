/*
 * Starts one in-memory MongoDB-protocol server shared by every test, then boots the test
 * application with spring.mongodb.* arguments. Each test then checks the beans, client settings
 * and stored data that result. Every context is built through run, which prefixes each setting and
 * adds TestApplication as a source, and is closed by try-with-resources. Client settings are read
 * by casting the MongoClient bean to the driver's MongoClientImpl, and some checks match the text
 * of its toString. Since the server keeps data across tests, each test uses its own database so
 * counts stay exact.
 */
package cn.elmenex.mongo;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.elmenex.mongo.app.TestApplication;
import cn.elmenex.mongo.app.TestApplication.DocumentService;
import com.mongodb.MongoClientSettings;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.internal.MongoClientImpl;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;

class MongoAutoConfigurationTest {

    /**
     * Static and bound once, so data one test writes is still there for later tests in the same
     * database.
     */
    private static final MongoServer SERVER = new MongoServer(new MemoryBackend());

    private static String address;

    @BeforeAll
    static void startServer() {
        // Port 0 lets the OS pick a free port, which is read back to build the host:port used in
        // URLs and cluster lists.
        SERVER.bind("127.0.0.1", 0);
        address = "127.0.0.1:" + SERVER.getLocalAddress().getPort();
    }

    @Test
    void standaloneServiceStoresDocumentsInTheNamedDatabaseThroughTheLibraryBeans() {
        try (ConfigurableApplicationContext context = run(TestApplication.class, "enabled=true",
                "url=mongodb://" + address + "/?maxPoolSize=7", "database=shop", "max-size=50", "min-size=2",
                "max-wait-time=3", "max-connection-idle-time=4", "max-connection-life-time=5",
                "heartbeat-frequency=6", "min-heartbeat-frequency=2", "connect-timeout=7", "read-timeout=8",
                "receive-buffer-size=1024", "send-buffer-size=2048")) {
            // Each of the four types must have exactly one bean, and its factory bean must be
            // named after MongoAutoConfiguration's full class name, showing the library registered
            // it and nothing else does.
            for (Class<?> type : List.of(MongoClient.class, MongoDatabaseFactory.class,
                    MappingMongoConverter.class, MongoOperations.class)) {
                String[] names = context.getBeanNamesForType(type);
                assertThat(names).hasSize(1);
                assertThat(context.getBeanFactory().getBeanDefinition(names[0]).getFactoryBeanName())
                        .isEqualTo(MongoAutoConfiguration.class.getName());
            }
            MongoOperations operations = context.getBean(DocumentService.class).mongoOperations;
            operations.insert(new Document("name", "alice"), "people");
            operations.insert(new Document("name", "bob"), "people");
            // containsExactly also fixes the order, alice then bob.
            assertThat(operations.findAll(Document.class, "people")).extracting(document -> document.get("name"))
                    .containsExactly("alice", "bob");
            // Counting through the raw client in shop proves the template wrote to the configured
            // database.
            assertThat(context.getBean(MongoClient.class).getDatabase("shop").getCollection("people")
                    .countDocuments()).isEqualTo(2);
            // maxPoolSize in the URL replaces max-size; the settings the URL does not carry still apply
            MongoClientSettings settings = settings(context);
            // Seconds become milliseconds here: max-wait-time=3 shows as 3000, life time 5 as 5000
            // and idle time 4 as 4000.
            assertThat(settings.toString()).contains("maxSize=7, minSize=2, maxWaitTimeMS=3000, "
                    + "maxConnectionLifeTimeMS=5000, maxConnectionIdleTimeMS=4000",
                    "heartbeatFrequencyMS=6000, minHeartbeatFrequencyMS=2000",
                    "connectTimeoutMS=7000, readTimeoutMS=8000, receiveBufferSize=1024");
            assertThat(settings.getSocketSettings().getSendBufferSize()).isEqualTo(2048);
        }
    }

    @Test
    void clusterSkipsMalformedHostsAndFailsOnPortThatIsNotANumber() {
        try (ConfigurableApplicationContext context = run(TestApplication.class, "enabled=true", "mode=cluster",
                "clusters=" + address + ",localhost", "database=cluster")) {
            // Of the two entries only address survives, because localhost has no port and is
            // skipped.
            assertThat(settings(context).getClusterSettings().getHosts()).containsExactly(new ServerAddress(address));
            MongoOperations operations = context.getBean(DocumentService.class).mongoOperations;
            operations.insert(new Document("name", "carol"), "people");
            // Size 1 holds because this context writes to its own database, cluster.
            assertThat(operations.findAll(Document.class, "people")).hasSize(1);
        }
        // The context fails while starting, and the root cause is the NumberFormatException from
        // reading x as a port.
        assertThatThrownBy(() -> run(TestApplication.class, "enabled=true", "mode=cluster", "clusters=127.0.0.1:x"))
                .hasRootCauseInstanceOf(NumberFormatException.class);
    }

    @Test
    void switchAbsentLeavesOutTheLibrary() {
        // Without enabled=true the MongoAutoConfiguration bean must be absent.
        try (ConfigurableApplicationContext context = run(TestApplication.class)) {
            assertThat(context.getBeanNamesForType(MongoAutoConfiguration.class)).isEmpty();
        }
    }

    @Test
    void applicationConversionsApplyWhenSavingAndReading() {
        try (ConfigurableApplicationContext context = run(Conversions.class, "enabled=true",
                "url=mongodb://" + address, "database=conversions")) {
            MongoOperations operations = context.getBean(DocumentService.class).mongoOperations;
            // The Label-to-String converter stores label as the plain string red in collection
            // item.
            operations.save(new Item("1", new Label("red")));
            assertThat(operations.findById("1", Document.class, "item").get("label")).isEqualTo("red");
            // The reverse converter rebuilds Label, and record equality compares fields, so the
            // read Item equals the saved one.
            assertThat(operations.findById("1", Item.class)).isEqualTo(new Item("1", new Label("red")));
        }
    }

    @Test
    void applicationOperationsReplaceTheLibraryOnesWhileTheClientTakesSslSettings() {
        try (ConfigurableApplicationContext context = run(OwnOperations.class, "enabled=true",
                "url=mongodb://" + address, "database=own",
                "ssl-enabled=true", "ssl-invalid-host-name-allowed=true")) {
            // The application's ownOperations bean is the one injected, so the library adds no
            // MongoOperations of its own. It still supplies the MongoDatabaseFactory that
            // ownOperations takes.
            assertThat(context.getBean(DocumentService.class).mongoOperations)
                    .isSameAs(context.getBean("ownOperations"));
            // The SSL flags still reach the client even though the template is replaced.
            assertThat(settings(context).getSslSettings().toString())
                    .contains("enabled=true, invalidHostNameAllowed=true");
        }
    }

    /**
     * Each setting becomes an argument, for example database=shop becomes
     * --spring.mongodb.database=shop.
     */
    private static ConfigurableApplicationContext run(Class<?> source, String... settings) {
        return SpringApplication.run(new Class<?>[] {TestApplication.class, source},
                Arrays.stream(settings).map(setting -> "--spring.mongodb." + setting).toArray(String[]::new));
    }

    private static MongoClientSettings settings(ConfigurableApplicationContext context) {
        // MongoClientImpl is the type that exposes getSettings, so any other MongoClient bean
        // would throw ClassCastException here.
        return ((MongoClientImpl) context.getBean(MongoClient.class)).getSettings();
    }

    record Label(String text) {
    }

    /**
     * Spring Data maps the id field to _id, which findById("1") looks up.
     */
    record Item(String id, Label label) {
    }

    /**
     * Registers a two-way Label/String converter pair, which the test shows the library's
     * converter applies.
     */
    static class Conversions {
        @Bean
        MongoCustomConversions mongoCustomConversions() {
            return new MongoCustomConversions(List.of(new Converter<Label, String>() {
                public String convert(Label label) {
                    return label.text();
                }
            }, new Converter<String, Label>() {
                public Label convert(String text) {
                    return new Label(text);
                }
            }));
        }
    }

    /**
     * Builds the application's own template on the library's MongoDatabaseFactory.
     */
    static class OwnOperations {
        @Bean
        MongoOperations ownOperations(MongoDatabaseFactory factory) {
            return new MongoTemplate(factory);
        }
    }
}
