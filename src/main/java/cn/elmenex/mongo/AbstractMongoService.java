package cn.elmenex.mongo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;

/**
 * 抽象mongodb服务类
 */
public class AbstractMongoService {

    /**
     * mongo操作模板
     */
    @Autowired
    protected MongoOperations mongoOperations;
}
