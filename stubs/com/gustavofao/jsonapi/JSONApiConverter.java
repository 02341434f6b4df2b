// Stand-in for com.gustavofao.jsonapi.JSONApiConverter, the JSON:API converter (not served by
// Maven Central): turns Resource models into JSON:API documents and back. Fields become
// "attributes" (named by @SerialName or the field name, null fields left out), fields holding a
// Resource or a list of them become "relationships" ({"data":{"type","id"}}); id and type come from
// Resource and the class's @Type. Only the classes given to the constructor are recognised when
// reading; other types are read as plain Resources.
package com.gustavofao.jsonapi;

import com.google.gson.Gson;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.ErrorModel;
import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.gustavofao.jsonapi.Models.Resource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONApiConverter {
    private static final Gson GSON = new Gson();

    private final Map<String, Class<?>> classesByType = new HashMap<>();

    public JSONApiConverter(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            Type type = clazz.getAnnotation(Type.class);
            if (type != null) {
                classesByType.put(type.value(), clazz);
            }
        }
    }

    /** A document {"data": resource}. */
    public String toJson(Resource resource) {
        try {
            return new JSONObject().put("data", resourceToJson(resource)).toString();
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException("Can not convert " + resource.getClass().getName(), e);
        }
    }

    /**
     * Reads a JSON:API document. A malformed document gives an object with no data and one error
     * saying why.
     */
    public JSONApiObject fromJson(String json) {
        List<Resource> data = new ArrayList<>();
        List<ErrorModel> errors = new ArrayList<>();
        try {
            JSONObject document = new JSONObject(json);
            JSONArray errorArray = document.optJSONArray("errors");
            if (errorArray != null) {
                for (int i = 0; i < errorArray.length(); i++) {
                    JSONObject error = errorArray.getJSONObject(i);
                    JSONObject source = error.optJSONObject("source");
                    errors.add(new ErrorModel(optString(error, "status"), optString(error, "title"),
                            optString(error, "detail"), source == null ? null : source.toString()));
                }
            }
            Map<String, JSONObject> included = new HashMap<>();
            JSONArray includedArray = document.optJSONArray("included");
            if (includedArray != null) {
                for (int i = 0; i < includedArray.length(); i++) {
                    JSONObject resource = includedArray.getJSONObject(i);
                    included.put(key(resource), resource);
                }
            }
            Map<String, Resource> read = new HashMap<>();
            Object primary = document.opt("data");
            if (primary instanceof JSONObject) {
                data.add(jsonToResource((JSONObject) primary, null, included, read));
            } else if (primary instanceof JSONArray) {
                JSONArray array = (JSONArray) primary;
                for (int i = 0; i < array.length(); i++) {
                    data.add(jsonToResource(array.getJSONObject(i), null, included, read));
                }
            }
        } catch (JSONException | ReflectiveOperationException e) {
            errors.add(new ErrorModel(null, "Can not convert JSON:API document", e.toString(), null));
        }
        return new JSONApiObject(data, errors);
    }

    private JSONObject resourceToJson(Resource resource) throws JSONException, IllegalAccessException {
        JSONObject json = identifier(resource);
        JSONObject attributes = new JSONObject();
        JSONObject relationships = new JSONObject();
        for (Field field : fields(resource.getClass())) {
            Object value = field.get(resource);
            if (value == null) {
                continue;
            }
            String name = name(field);
            if (value instanceof Resource) {
                relationships.put(name, new JSONObject().put("data", identifier((Resource) value)));
            } else if (isResourceCollection(field)) {
                JSONArray array = new JSONArray();
                for (Object element : (Collection<?>) value) {
                    array.put(identifier((Resource) element));
                }
                relationships.put(name, new JSONObject().put("data", array));
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                attributes.put(name, value);
            } else {
                attributes.put(name, new JSONArray("[" + GSON.toJson(value) + "]").get(0));
            }
        }
        json.put("attributes", attributes);
        if (relationships.length() > 0) {
            json.put("relationships", relationships);
        }
        return json;
    }

    private JSONObject identifier(Resource resource) throws JSONException {
        JSONObject json = new JSONObject().put("type", resource.getType());
        if (resource.getId() != null) {
            json.put("id", resource.getId());
        }
        return json;
    }

    private Resource jsonToResource(JSONObject json, Class<?> declared, Map<String, JSONObject> included,
                                    Map<String, Resource> read) throws JSONException, ReflectiveOperationException {
        // Resources already read are shared by key, so cycles through "included" end; id-less
        // resources are never shared.
        String key = key(json);
        boolean hasId = optString(json, "id") != null;
        Resource known = hasId ? read.get(key) : null;
        if (known != null) {
            return known;
        }
        String type = optString(json, "type");
        Class<?> clazz = classesByType.get(type);
        if (clazz == null) {
            clazz = declared != null && declared != Resource.class ? declared : Resource.class;
        }
        Resource resource = (Resource) newInstance(clazz);
        resource.setId(optString(json, "id"));
        if (clazz == Resource.class) {
            Field typeField = Resource.class.getDeclaredField("type");
            typeField.setAccessible(true);
            typeField.set(resource, type);
        }
        if (hasId) {
            read.put(key, resource);
        }

        // A relationship's own object carries only type and id; its attributes come from "included".
        JSONObject full = json.has("attributes") || json.has("relationships") ? json : included.get(key);
        if (full == null) {
            return resource;
        }
        JSONObject attributes = full.optJSONObject("attributes");
        JSONObject relationships = full.optJSONObject("relationships");
        for (Field field : fields(clazz)) {
            String name = name(field);
            if (Resource.class.isAssignableFrom(field.getType()) || isResourceCollection(field)) {
                JSONObject relationship = relationships == null ? null : relationships.optJSONObject(name);
                Object related = relationship == null ? null : relationship.opt("data");
                if (related instanceof JSONObject) {
                    field.set(resource, jsonToResource((JSONObject) related, field.getType(), included, read));
                } else if (related instanceof JSONArray && field.getType().isAssignableFrom(ArrayList.class)) {
                    Class<?> elementType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    List<Resource> list = new ArrayList<>();
                    JSONArray array = (JSONArray) related;
                    for (int i = 0; i < array.length(); i++) {
                        list.add(jsonToResource(array.getJSONObject(i), elementType, included, read));
                    }
                    field.set(resource, list);
                }
            } else if (attributes != null && attributes.has(name)) {
                Object value = attributes.get(name);
                if (value == JSONObject.NULL) {
                    if (!field.getType().isPrimitive()) {
                        field.set(resource, null);
                    }
                } else if (field.getType() == String.class) {
                    field.set(resource, value.toString());
                } else {
                    String text = value instanceof String ? JSONObject.quote((String) value) : value.toString();
                    field.set(resource, GSON.fromJson(text, field.getGenericType()));
                }
            }
        }
        return resource;
    }

    private static Object newInstance(Class<?> clazz) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Instance fields of the class and its superclasses below Resource. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Resource.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean isResourceCollection(Field field) {
        if (!Collection.class.isAssignableFrom(field.getType())
                || !(field.getGenericType() instanceof ParameterizedType)) {
            return false;
        }
        java.lang.reflect.Type element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        return element instanceof Class && Resource.class.isAssignableFrom((Class<?>) element);
    }

    private static String name(Field field) {
        SerialName serialName = field.getAnnotation(SerialName.class);
        return serialName == null ? field.getName() : serialName.value();
    }

    private static String key(JSONObject resource) {
        return optString(resource, "type") + "/" + optString(resource, "id");
    }

    /** org.json's optString gives "" for a missing key; this gives null. */
    private static String optString(JSONObject json, String name) {
        Object value = json.opt(name);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
