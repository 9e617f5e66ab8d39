/*
 * Provides DocumentService, through which tests reach the inherited mongoOperations field.
 */
package cn.elmenex.mongo.app;

import cn.elmenex.mongo.AbstractMongoService;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;

/**
 * 代表用户应用；在子包中，本库的配置只能经自动配置注册生效
 */
@SpringBootApplication
public class TestApplication {

    @Service
    public static class DocumentService extends AbstractMongoService {
    }
}
