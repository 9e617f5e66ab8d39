/*
 * Builds the MongoDB access stack only when spring.mongodb.enabled is "true": a driver client
 * configured from the bound MongoProperties, a database factory over that client, a mapping
 * converter, and a MongoOperations template. Spring wires the chain through method parameters
 * (client to factory, factory to converter, factory and converter to template). Each bean is
 * skipped when the context already holds one of its type, so a user-supplied client or factory
 * still feeds the later beans. The resulting template is the MongoOperations that
 * AbstractMongoService subclasses receive by injection.
 */
package cn.elmenex.mongo;

import com.mongodb.Block;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.ServerSettings;
import com.mongodb.connection.SocketSettings;
import com.mongodb.connection.SslSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.convert.DbRefResolver;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.util.CollectionUtils;

/**
 * @description mongodb自动配置类
 */
@Configuration
@ConditionalOnProperty(name = "spring.mongodb.enabled", havingValue = "true", matchIfMissing = false)
@EnableConfigurationProperties({MongoProperties.class})
public class MongoAutoConfiguration {

    // The Block callbacks in mongoClient read every setting from this field, so the properties
    // must be bound before that bean method runs.
    @Autowired
    private MongoProperties mongoProperties;

    /**
     * 创建{@link com.mongodb.client.MongoClient}
     *
     * @return mongo客户端对象
     */
    @Bean
    @Order(1)
    @ConditionalOnMissingBean({MongoClient.class})
    public MongoClient mongoClient() {
        // Pool, server, socket and SSL settings are applied first, whatever the mode, and the
        // mode-specific host setup follows.
        MongoClientSettings.Builder settingBuilder = MongoClientSettings.builder();
        settingBuilder
                .applyToConnectionPoolSettings(new Block<ConnectionPoolSettings.Builder>() {
                    @Override
                    public void apply(ConnectionPoolSettings.Builder builder) {
                        builder.minSize(mongoProperties.getMinSize());
                        builder.maxSize(mongoProperties.getMaxSize());
                        // Every duration handed to the driver in these blocks is taken in seconds,
                        // so a maxWaitTime of 120 means a two-minute wait for a pooled connection.
                        builder.maxWaitTime(mongoProperties.getMaxWaitTime(), TimeUnit.SECONDS);
                        builder.maxConnectionIdleTime(mongoProperties.getMaxConnectionIdleTime(), TimeUnit.SECONDS);
                        builder.maxConnectionLifeTime(mongoProperties.getMaxConnectionLifeTime(), TimeUnit.SECONDS);
                    }
                })
                .applyToServerSettings(new Block<ServerSettings.Builder>() {
                    @Override
                    public void apply(ServerSettings.Builder builder) {
                        builder.heartbeatFrequency(mongoProperties.getHeartbeatFrequency(), TimeUnit.SECONDS);
                        builder.minHeartbeatFrequency(mongoProperties.getMinHeartbeatFrequency(), TimeUnit.SECONDS);
                    }
                })
                .applyToSocketSettings(new Block<SocketSettings.Builder>() {
                    @Override
                    public void apply(SocketSettings.Builder builder) {
                        // The connect and read timeouts are also in seconds, while the two buffer
                        // sizes are passed through unchanged.
                        builder.connectTimeout(mongoProperties.getConnectTimeout(), TimeUnit.SECONDS);
                        builder.readTimeout(mongoProperties.getReadTimeout(), TimeUnit.SECONDS);
                        builder.receiveBufferSize(mongoProperties.getReceiveBufferSize());
                        builder.sendBufferSize(mongoProperties.getSendBufferSize());
                    }
                })
                .applyToSslSettings(new Block<SslSettings.Builder>() {
                    @Override
                    public void apply(SslSettings.Builder builder) {
                        builder.enabled(mongoProperties.isSslEnabled());
                        builder.invalidHostNameAllowed(mongoProperties.isSslInvalidHostNameAllowed());
                    }
                });

        // Calling equals on the literal means a null mode does not throw. A mode other than
        // "standalone" or "cluster" applies neither the URL nor a host list and leaves the
        // driver's default cluster settings.
        if ("standalone".equals(mongoProperties.getMode())) {
            // The connection string is applied after the blocks above, so any option the URL
            // itself carries replaces the value set there for that option.
            settingBuilder.applyConnectionString(new ConnectionString(mongoProperties.getUrl()));
        } else if ("cluster".equals(mongoProperties.getMode())) {
            settingBuilder.applyToClusterSettings(new Block<ClusterSettings.Builder>() {
                @Override
                public void apply(ClusterSettings.Builder builder) {
                    // With a null or empty cluster list, hosts are never set and the driver keeps
                    // its default cluster settings.
                    if (!CollectionUtils.isEmpty(mongoProperties.getClusters())) {
                        List<ServerAddress> serverAddressList = new ArrayList<ServerAddress>();
                        mongoProperties.getClusters().stream().forEach(address -> {
                            // Each entry is split on colons. For example, "db1:27017" gives two
                            // parts and becomes ServerAddress("db1", 27017).
                            String[] hostAndPort = address.split(":");
                            // An entry that does not split into exactly two parts, such as "db1"
                            // or "a:b:c", is skipped without any error.
                            if (hostAndPort.length != 2) {
                                return;
                            }
                            // A non-numeric port makes parseInt throw NumberFormatException, which
                            // fails creation of the client bean.
                            serverAddressList.add(new ServerAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])));
                        });
                        builder.hosts(serverAddressList);
                    }
                }
            });
        }

        // The client is built from the accumulated settings, and the database factory below takes
        // it as a parameter.
        return MongoClients.create(settingBuilder.build());
    }

    @Bean
    @ConditionalOnMissingBean({MongoDatabaseFactory.class})
    public MongoDatabaseFactory mongoDatabaseFactory(MongoClient mongoClient) {
        // The configured database name fixes which database every operation made through this
        // factory and the template uses.
        return new SimpleMongoClientDatabaseFactory(mongoClient, mongoProperties.getDatabase());
    }

    /**
     * 创建{@link MappingMongoConverter}
     *
     * @param factory       {@link MongoDatabaseFactory}，不可空
     * @param context       {@link MongoMappingContext}，不可空
     * @param beanFactory   {@link org.springframework.beans.factory.BeanFactory}，不可空
     * @param conversions   {@link org.springframework.data.mongodb.core.convert.MongoCustomConversions}，不可空
     * @return              {@link MappingMongoConverter}
     */
    @Bean
    @ConditionalOnMissingBean({MappingMongoConverter.class})
    public MappingMongoConverter mappingMongoConverter(MongoDatabaseFactory factory
            , MongoMappingContext context
            , BeanFactory beanFactory
            , MongoCustomConversions conversions) {
        // The resolver uses the same factory to load documents referenced through DBRef fields
        // during mapping.
        DbRefResolver dbRefResolver = new DefaultDbRefResolver(factory);
        MappingMongoConverter mappingConverter = new MappingMongoConverter(dbRefResolver, context);
        // The MongoMappingContext and MongoCustomConversions parameters are resolved from the
        // context, so beans of both types have to exist for this method to run.
        mappingConverter.setCustomConversions(conversions);
        return mappingConverter;
    }

    /**
     * 创建{@link MongoTemplate}
     *
     * @param factory   {@link MongoDatabaseFactory}，不可空
     * @param converter {@link MappingMongoConverter}，不可空
     * @return          spring-data-mongodb操作模板
     */
    @Bean
    @Order(1)
    @ConditionalOnMissingBean({MongoOperations.class})
    public MongoOperations mongoOperations(MongoDatabaseFactory factory, MappingMongoConverter converter) {
        // The template combines the factory, which selects the database, with the converter, which
        // maps documents to objects. This is the bean injected into AbstractMongoService unless
        // another MongoOperations is defined.
        return new MongoTemplate(factory, converter);
    }
}
