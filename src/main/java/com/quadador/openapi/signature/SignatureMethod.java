/*
 * Keeps a shared, thread-safe registry from signature method names to classes, and newMethod looks
 * a name up and reflectively builds a new instance on each call; subclasses supply sign.
 */
package com.quadador.openapi.signature;

import com.quadador.openapi.exception.SignatureFailedException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desp 签名抽象类
 */
public abstract class SignatureMethod {

    private static final Map<String, Class<?>> NAME_TO_CLASS = new ConcurrentHashMap<String, Class<?>>();

    public static void registerMethodClass(String name, Class<?> clazz) {
        if (clazz == null) {
            // A null class removes the name instead of storing null, which ConcurrentHashMap
            // rejects.
            unregisterMethod(name);
        } else {
            NAME_TO_CLASS.put(name, clazz);
        }
    }

    public static void unregisterMethod(String name) {
        NAME_TO_CLASS.remove(name);
    }

    static {
        // Must stay after the map's initializer, since static initializers run in textual order.
        registerMethodClass("HMAC-SHA1", HMAC_SHA1.class);
    }

    public abstract String sign(String signString, String signKey) throws SignatureFailedException;

    /**
     * 通过签名方式名字获取签名方式
     */
    public static SignatureMethod newMethod(String name) throws SignatureFailedException {
        try {
            Class<?> theClass = NAME_TO_CLASS.get(name);
            if (theClass == null) {
                // An unregistered name is reported with no cause attached.
                throw new SignatureFailedException();
            }
            // Needs an accessible no-argument constructor; reflection failures are rewrapped
            // below.
            return (SignatureMethod) theClass.newInstance();
        } catch (InstantiationException e) {
            throw new SignatureFailedException(e);
        } catch (IllegalAccessException e) {
            throw new SignatureFailedException(e);
        }
    }
}
