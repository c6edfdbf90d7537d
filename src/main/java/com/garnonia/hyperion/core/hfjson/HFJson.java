package com.garnonia.hyperion.core.hfjson;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class HFJson {

  /**
   * Parse an object from an InputStream; returns null for a null stream.
   */
  public static <E> E parse(InputStream is, Class<E> mClass) throws IOException {
    if (is == null) {
      return null;
    } else {
      return LoganSquare.parse(is, mClass);
    }
  }

  /**
   * Parse an object from a String; returns null for an empty string.
   */
  public static <E> E parse(String jsonString, Class<E> mClass) throws IOException {
    if (TextUtils.isEmpty(jsonString)) {
      return null;
    } else {
      return LoganSquare.parse(jsonString, mClass);
    }
  }

  /**
   * Parse an array of objects from an InputStream
   *
   * @param is - An InputStream with the array
   * @param mClass - The class in the array
   * @param <E> - should be the same as mClass
   * @return a list of objects, or null for a null stream
   * @throws java.io.IOException
   */
  public static <E> List<E> parseList(InputStream is, Class<E> mClass) throws IOException {
    if (is == null) {
      return null;
    } else {
      return LoganSquare.parseList(is, mClass);
    }
  }

  /**
   * Parse an array of objects from a String
   *
   * @param jsonString - A String with the array
   * @param mClass - The class in the array
   * @param <E> - should be the same as mClass
   * @return a list of objects, or null for an empty string
   * @throws java.io.IOException
   */
  public static <E> List<E> parseList(String jsonString, Class<E> mClass) throws IOException {
    if (TextUtils.isEmpty(jsonString)) {
      return null;
    } else {
      return LoganSquare.parseList(jsonString, mClass);
    }
  }

  /**
   * Parse a map from an InputStream
   *
   * @param is - An InputStream with the map
   * @param mClass - The class of the values
   * @param <E> - should be the same as mClass
   * @return the data, or null for a null stream
   * @throws java.io.IOException
   */
  public static <E> Map<String, E> parseMap(InputStream is, Class<E> mClass) throws IOException {
    if (is == null) {
      return null;
    } else {
      return LoganSquare.parseMap(is, mClass);
    }
  }

  /**
   * Parse a map from a String
   *
   * @param jsonString - A String with the map
   * @param mClass - The class of the values
   * @param <E> - should be the same as mClass
   * @return the data, or null for an empty string
   * @throws java.io.IOException
   */
  public static <E> Map<String, E> parseMap(String jsonString, Class<E> mClass) throws IOException {
    if (TextUtils.isEmpty(jsonString)) {
      return null;
    } else {
      return LoganSquare.parseMap(jsonString, mClass);
    }
  }

  /**
   * Serialize an object to a String; returns null for a null object.
   */
  public static <E> String serialize(E object) throws IOException {
    if (object == null) {
      return null;
    } else {
      return LoganSquare.serialize(object);
    }
  }

  /**
   * Serialize an object to an OutputStream; does nothing for a null stream.
   */
  public static <E> void serialize(E object, OutputStream out) throws IOException {
    if (out == null) {
      return;
    } else {
      LoganSquare.serialize(object, out);
    }
  }

  /**
   * Serialize a list to a String; returns an empty string for a null list.
   */
  public static <E> String serialize(List<E> object, Class<E> clazz) throws IOException {
    if (object == null) {
      return "";
    } else {
      return LoganSquare.serialize(object, clazz);
    }
  }

  /**
   * Serialize a list to an OutputStream.
   */
  public static <E> void serialize(List<E> object, OutputStream out, Class<E> clazz)
      throws IOException {
    LoganSquare.serialize(object, out, clazz);
  }

  /**
   * Serialize a map to a String.
   */
  public static <E> String serialize(Map<String, E> object, Class<E> clazz) throws IOException {
    return LoganSquare.serialize(object, clazz);
  }

  /**
   * Serialize a map to an OutputStream.
   */
  public static <E> void serialize(Map<String, E> object, OutputStream out, Class<E> clazz)
      throws IOException {
    LoganSquare.serialize(object, out, clazz);
  }
}
