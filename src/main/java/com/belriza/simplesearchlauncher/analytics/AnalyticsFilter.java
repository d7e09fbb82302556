package com.belriza.simplesearchlauncher.analytics;

import org.json.JSONObject;

/**
 * Class to be used to perform customized filtering of data before it's sent to the backend.
 */
public class AnalyticsFilter {
  // Derived classes should override this two methods accordingly.

  /**
   * Method to be overridden to filter involved data before it's logged into the backend.
   * @param jsonObject    data to-be-logged
   * @return  modified/filtered data
   */
  public JSONObject filter(JSONObject jsonObject) {
    // The default passes the data through unchanged. Subclasses return the filtered object that
    // gets sent to the backend.
    return jsonObject;
  }

  /**
   * Method to be overridden to enable/disable logging of location data (if exists).
   * @return  true/false to enable/disable location data
   */
  public boolean allowLocation() { return true; }
}
