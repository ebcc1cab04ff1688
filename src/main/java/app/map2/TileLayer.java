/*
 * Five tile layer constants, in the declaration order shown.
 */
package app.map2;

public enum TileLayer { pixelkarte, swissimage, osm, geology, geologyGlacier }
