// Stand-in for the platform runtime: the values a key query looks for.
package com.lanbeto.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key field values by field name.
 */
public class KeyFieldValueList
{
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void add(final String fieldName, final Object value)
    {
        values.put(fieldName, value);
    }

    public void clear()
    {
        values.clear();
    }

    Map<String, Object> getValues()
    {
        return values;
    }
}
