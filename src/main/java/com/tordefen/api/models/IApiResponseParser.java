/*
 * Converts a decoded API response map into a result object.
 */
package com.tordefen.api.models;

import java.util.Map;

public interface IApiResponseParser {
    public Object fromApiResponse(Map<String, Object> response);
}
