/*
 * Declares what a log printer must provide: v, i, d, w, e and wtf, each in four overloads that
 * optionally add a sub_tag and an int sdcard_flag, plus three e forms taking an Exception, three
 * json forms and four xml forms. HFLogger's broadcaster implements it and forwards each static
 * call to every planted implementation.
 */
package com.garnonia.hyperion.core.hflog;

/**
 * Package-private, so implementations must be declared in this package.
 */
interface LogPrinter {
    void v(String message);

    void v(String sub_tag, String message);

    void v(String message, int sdcard_flag);

    void v(String sub_tag, String message, int sdcard_flag);

    void i(String message);

    void i(String sub_tag, String message);

    void i(String message, int sdcard_flag);

    void i(String sub_tag, String message, int sdcard_flag);

    void d(String message);

    void d(String sub_tag, String message);

    void d(String message, int sdcard_flag);

    void d(String sub_tag, String message, int sdcard_flag);

    void w(String message);

    void w(String sub_tag, String message);

    void w(String message, int sdcard_flag);

    void w(String sub_tag, String message, int sdcard_flag);

    void e(String message);

    void e(String sub_tag, String message);

    void e(String message, int sdcard_flag);

    void e(String sub_tag, String message, int sdcard_flag);

    void e(Exception pException);

    void e(String pPrefixMessage, Exception pException);

    void e(String pPrefixMessage, String stack_tag, Exception pException, int sdcard_flag);

    void wtf(String message);

    void wtf(String sub_tag, String message);

    void wtf(String message, int sdcard_flag);

    void wtf(String sub_tag, String message, int sdcard_flag);

    void json(String json);

    void json(String sub_tag, String json);

    /**
     * The three-argument json and xml forms put the content before sub_tag, while their
     * two-argument forms put sub_tag first.
     */
    void json(String json, String sub_tag, int sdcard_flag);

    void xml(String xml);

    void xml(String sub_tag, String xml);

    void xml(String xml, int sdcard_flag);

    void xml(String xml, String sub_tag, int sdcard_flag);

}
