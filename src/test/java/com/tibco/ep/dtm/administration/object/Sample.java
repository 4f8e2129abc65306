/*
 * Fields are package-private so the tests set and read them directly. ratio is boxed so it can be
 * null, and extra, typed Object, has an ignored kind that loads skip whole and exports write only
 * as JSON null.
 */
package com.tibco.ep.dtm.administration.object;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;

import java.util.Date;

/**
 * A managed class of the tests: a field of each kind the porters handle, identified by id, with
 * an immutable key on code that makes code not updatable.
 */
@Key(name = "ById", fields = "id")
@Key(name = "ByCode", fields = "code", unique = false)
public class Sample extends ManagedObject
{
    enum Color
    {
        RED,
        GREEN
    }

    String id;
    String code;
    int count;
    Double ratio;
    boolean flag;
    char letter;
    Color color;
    Date when;
    String[] names;
    int[] numbers;
    Integer[] boxed;
    Color[] colors;
    byte[] bytes;
    Object extra;

    Sample()
    {
    }
}
