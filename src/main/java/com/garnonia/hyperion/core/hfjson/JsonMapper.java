/*
 * Base for per-type JSON mappers built on Jackson's streaming API. A subclass supplies parse of
 * one value from a positioned JsonParser and serialize of one object to a JsonGenerator. From
 * those two, this class builds single, list and map reading and writing for streams, byte and char
 * arrays and strings. Every reader creates a parser from LoganSquare.JSON_FACTORY, advances it to
 * the first token and delegates. Every writer creates a generator, delegates with start and end
 * markers written, then closes it.
 */
package com.garnonia.hyperion.core.hfjson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for bundled type parsers
 */
abstract public class JsonMapper<T> {

  /**
   * Called with the parser already on the value's first token. The readers here ensure that by
   * calling nextToken first, and list and map parsing call nextToken before each element or value.
   */
  public abstract T parse(JsonParser jsonParser) throws IOException;

  public abstract void serialize(T object, JsonGenerator jsonGenerator, boolean writeStartAndEnd)
      throws IOException;

  public T parse(InputStream is) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(is);
    // A fresh parser has no current token until nextToken is called, so without this call parse
    // would start with nothing to read.
    parser.nextToken();
    return parse(parser);
  }

  public T parse(byte[] bytes) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(bytes);
    parser.nextToken();
    return parse(parser);
  }

  public T parse(char[] chars) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(chars);
    parser.nextToken();
    return parse(parser);
  }

  public T parse(String string) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(string);
    parser.nextToken();
    return parse(parser);
  }

  public List<T> parseList(InputStream is) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(is);
    parser.nextToken();
    return parseList(parser);
  }

  public List<T> parseList(byte[] bytes) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(bytes);
    parser.nextToken();
    return parseList(parser);
  }

  public List<T> parseList(char[] chars) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(chars);
    parser.nextToken();
    return parseList(parser);
  }

  public List<T> parseList(String string) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(string);
    parser.nextToken();
    return parseList(parser);
  }

  public List<T> parseList(JsonParser parser) throws IOException {
    List<T> list = new ArrayList<T>();
    // Input that does not start with an array, such as null or an object, yields an empty list
    // rather than an error.
    if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
      // Each nextToken moves onto the next element, so parse must leave the parser on its
      // element's last token. Null results are skipped: if parse returns null for a null element,
      // [x,null,y] gives a two-item list.
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        T item = parse(parser);
        if (item != null) list.add(item);
      }
    }
    return list;
  }

  public Map<String, T> parseMap(InputStream is) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(is);
    parser.nextToken();
    return parseMap(parser);
  }

  public Map<String, T> parseMap(byte[] bytes) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(bytes);
    parser.nextToken();
    return parseMap(parser);
  }

  public Map<String, T> parseMap(char[] chars) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(chars);
    parser.nextToken();
    return parseMap(parser);
  }

  public Map<String, T> parseMap(String string) throws IOException {
    JsonParser parser = LoganSquare.JSON_FACTORY.createParser(string);
    parser.nextToken();
    return parseMap(parser);
  }

  public Map<String, T> parseMap(JsonParser parser) throws IOException {
    Map<String, T> map = new HashMap<String, T>();
    // Each pass steps onto a field name and reads it as the key, then steps onto the value; the
    // loop stops at the closing END_OBJECT. A repeated key keeps its last value, and the HashMap
    // keeps no key order.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getText();
      parser.nextToken();
      // Nulls are stored under their key instead of being dropped, so {"a":null} maps a to null.
      if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
        map.put(key, null);
      } else {
        map.put(key, parse(parser));
      }
    }
    return map;
  }

  public String serialize(T object) throws IOException {
    StringWriter sw = new StringWriter();
    JsonGenerator generator = LoganSquare.JSON_FACTORY.createGenerator(sw);
    serialize(object, generator, true);
    // Closing flushes the generator's buffered output into the StringWriter; reading sw before
    // that could give partial text.
    generator.close();
    return sw.toString();
  }

  public void serialize(T object, OutputStream out) throws IOException {
    JsonGenerator generator = LoganSquare.JSON_FACTORY.createGenerator(out);
    serialize(object, generator, true);
    generator.close();
  }

  public String serialize(List<T> objects) throws IOException {
    StringWriter sw = new StringWriter();
    JsonGenerator generator = LoganSquare.JSON_FACTORY.createGenerator(sw);
    serialize(objects, generator);
    generator.close();
    return sw.toString();
  }

  public void serialize(List<T> objects, OutputStream os) throws IOException {
    JsonGenerator generator = LoganSquare.JSON_FACTORY.createGenerator(os);
    serialize(objects, generator);
    generator.close();
  }

  public void serialize(List<T> list, JsonGenerator generator) throws IOException {
    generator.writeStartArray();
    for (T entry : list) {
      serialize(entry, generator, true);
    }
    generator.writeEndArray();
  }

  public String serialize(Map<String, T> objects) throws IOException {
    StringWriter sw = new StringWriter();
    JsonGenerator generator = LoganSquare.JSON_FACTORY.createGenerator(sw);
    serialize(objects, generator);
    generator.close();
    return sw.toString();
  }

  public void serialize(Map<String, T> objects, OutputStream os) throws IOException {
    JsonGenerator generator = LoganSquare.JSON_FACTORY.createGenerator(os);
    serialize(objects, generator);
    generator.close();
  }

  public void serialize(Map<String, T> map, JsonGenerator generator) throws IOException {
    generator.writeStartObject();
    for (Map.Entry<String , T> entry : map.entrySet()) {
      generator.writeFieldName(entry.getKey());
      // Null values are written as JSON null, matching how parseMap reads them back.
      if (entry.getValue() == null) {
        generator.writeNull();
      } else {
        serialize(entry.getValue(), generator, true);
      }
    }
    generator.writeEndObject();
  }
}
