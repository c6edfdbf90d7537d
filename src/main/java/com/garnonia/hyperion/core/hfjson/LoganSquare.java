/*
 * Static calls that build a fresh JsonMapper for the given class and hand the work to the
 * JsonMapper method of the same shape, for strings, streams, lists and maps. The mapper made here
 * turns one object to or from JSON through a single shared ObjectMapper. Object overloads take the
 * class from the object itself, and list and map overloads need it passed.
 */
package com.garnonia.hyperion.core.hfjson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Entry point of HFJson: each call takes a JsonMapper for the class, whose single objects are read
 * and written by jackson-databind over the same factory. Beans are plain classes with public
 * fields; properties a class lacks are ignored, as a newer server may send more.
 */
public class LoganSquare {

    /**
     * Also the factory the ObjectMapper is built on, so parsers and generators made from it are
     * ones that mapper reads and writes.
     */
    public static final JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Built and configured once, then shared by every call; Jackson lets a configured ObjectMapper
     * be used from many threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(JSON_FACTORY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private LoganSquare() {
    }

    /**
     * A new anonymous mapper on each call; it holds only the class, so nothing is cached between
     * calls.
     */
    static <E> JsonMapper<E> mapperFor(final Class<E> cls) {
        return new JsonMapper<E>() {
            @Override
            public E parse(JsonParser jsonParser) throws IOException {
                return OBJECT_MAPPER.readValue(jsonParser, cls);
            }

            @Override
            public void serialize(E object, JsonGenerator jsonGenerator, boolean writeStartAndEnd)
                    throws IOException {
                // writeStartAndEnd is not consulted here: the whole object, with its braces, is
                // written.
                OBJECT_MAPPER.writeValue(jsonGenerator, object);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E> Class<E> classOf(E object) {
        // getClass gives the runtime class, so a subclass instance is written with the subclass's
        // fields; a null object throws NullPointerException here.
        return (Class<E>) object.getClass();
    }

    public static <E> E parse(InputStream is, Class<E> jsonObjectClass) throws IOException {
        return mapperFor(jsonObjectClass).parse(is);
    }

    public static <E> E parse(String jsonString, Class<E> jsonObjectClass) throws IOException {
        return mapperFor(jsonObjectClass).parse(jsonString);
    }

    public static <E> List<E> parseList(InputStream is, Class<E> jsonObjectClass) throws IOException {
        return mapperFor(jsonObjectClass).parseList(is);
    }

    public static <E> List<E> parseList(String jsonString, Class<E> jsonObjectClass) throws IOException {
        return mapperFor(jsonObjectClass).parseList(jsonString);
    }

    public static <E> Map<String, E> parseMap(InputStream is, Class<E> jsonObjectClass) throws IOException {
        return mapperFor(jsonObjectClass).parseMap(is);
    }

    public static <E> Map<String, E> parseMap(String jsonString, Class<E> jsonObjectClass) throws IOException {
        return mapperFor(jsonObjectClass).parseMap(jsonString);
    }

    public static <E> String serialize(E object) throws IOException {
        return mapperFor(classOf(object)).serialize(object);
    }

    public static <E> void serialize(E object, OutputStream os) throws IOException {
        mapperFor(classOf(object)).serialize(object, os);
    }

    /**
     * Lists and maps need the element class passed, since their element type is erased at run
     * time.
     */
    public static <E> String serialize(List<E> list, Class<E> jsonObjectClass) throws IOException {
        return mapperFor(jsonObjectClass).serialize(list);
    }

    public static <E> void serialize(List<E> list, OutputStream os, Class<E> jsonObjectClass) throws IOException {
        mapperFor(jsonObjectClass).serialize(list, os);
    }

    public static <E> String serialize(Map<String, E> map, Class<E> jsonObjectClass) throws IOException {
        return mapperFor(jsonObjectClass).serialize(map);
    }

    public static <E> void serialize(Map<String, E> map, OutputStream os, Class<E> jsonObjectClass) throws IOException {
        mapperFor(jsonObjectClass).serialize(map, os);
    }
}
