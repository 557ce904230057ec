/*
 * Empty marker type implemented by both the client and server access-info models.
 */
package ch.dorlavo.speedtest.library.data.model;

public interface AccessInfo {

}
