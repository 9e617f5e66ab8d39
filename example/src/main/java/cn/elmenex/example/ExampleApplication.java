/*
 * Starts a Spring Boot application whose nested service is an ApplicationRunner, so Spring calls
 * run once after the context is ready. The service uses the mongoOperations field it inherits to
 * write to the names collection and then read it back.
 */
package cn.elmenex.example;

import cn.elmenex.mongo.AbstractMongoService;

import org.bson.Document;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;

/**
 * 示例应用
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 把每个非选项参数存为一个文档，再打印集合中的全部文档
     */
    @Service
    public static class NameService extends AbstractMongoService implements ApplicationRunner {

        @Override
        public void run(ApplicationArguments args) {
            args.getNonOptionArgs().forEach(name -> mongoOperations.insert(new Document("name", name), "names"));
            // This read happens after all inserts, so the output lists this run's names plus any
            // already stored in the collection.
            mongoOperations.findAll(Document.class, "names").forEach(document -> System.out.println(document.toJson()));
        }
    }
}
