/*
 * Declares an interface with no methods, so implementing it adds no behaviour.
 */
package com.alronia.jigsaw.services.api;

public interface VerizonApiService {

}
