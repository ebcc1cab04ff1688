/*
 * Loads a table of rectangular sheets from the asset misc/sheet_name_encoding.csv when the lazily
 * created singleton is first requested, and finds which sheet contains a point. Each CSV line
 * fills one slot in parallel arrays of names, codes and bounds, so index i means the same sheet in
 * all of them. Two label helpers turn single-bit sector values into AssetController strings and
 * turn a bit mask into a separator-joined list of digits.
 */
package app.map2;

import android.util.Log;

import app.resources.AssetController;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SectorController {

    private static SectorController instance;

    private String[] sheetNames;
    private int[] sheetMinX;
    private int[] sheetMaxY;
    private int[] sheetMaxX;
    private int[] sheetMinY;
    /**
     * Set before any row is parsed. If a row then fails, the remaining slots keep zero bounds, and
     * such a slot never matches in findSheetName because x >= 0 and x < 0 cannot both hold.
     */
    private int sheetCount = 0;
    private int[] sheetCodes;

    private SectorController() {
        loadSheetNamesSafely();
    }

    /**
     * A runtime failure while parsing, such as a non-numeric code or a line with fewer than three
     * comma-separated fields, is logged rather than thrown. If it happens before sheetCount is
     * set, the arrays stay null and findSheetName returns "" for every point.
     */
    private void loadSheetNamesSafely(){
        try {
            loadSheetNames();
        } catch (Exception e){
            Log.e("bwma", "Exception while initiating Sheetnames: "+e.getMessage());
        }
    }

    /**
     * Reads every line first to size the arrays, then splits each line on commas. Fields 3 to 6
     * hold min x, max x, min y and max y, in that order.
     */
    private void loadSheetNames() {
        String line;
        DataInputStream is = new DataInputStream(AssetController.getInstance().openAsset("misc/sheet_name_encoding.csv"));
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        ArrayList<String> lines = new ArrayList<>();
        try {
            int count = 0;
            while ((line = br.readLine()) != null) {
                lines.add(line);
                count++;
            }
            sheetCount = count;
            sheetNames = new String[sheetCount];
            sheetMinX = new int[sheetCount];
            sheetMaxY = new int[sheetCount];
            sheetMaxX = new int[sheetCount];
            sheetMinY = new int[sheetCount];
            sheetCodes = new int[sheetCount];
            for (int i=0; i< lines.size(); i++) {
                String[] sheetData = lines.get(i).split(",");
                // Field 1, a space and field 0 with its double quotes removed make the name, so a
                // line starting "\"Nord\",12," gives "12 Nord".
                sheetNames[i] = sheetData[1]+" "+sheetData[0].replace("\"", "");
                // Bounds lose their apostrophes, are parsed as floats and truncated toward zero,
                // so '1234.9' becomes 1234. A missing or empty field leaves the bound at 0.
                if (sheetData.length > 3 && sheetData[3].length() != 0) sheetMinX[i] =(int)Float.parseFloat(sheetData[3].replace("'", ""));
                if (sheetData.length > 6 && sheetData[6].length() != 0) sheetMaxY[i] = (int)Float.parseFloat(sheetData[6].replace("'", ""));
                if (sheetData.length > 4 && sheetData[4].length() != 0) sheetMaxX[i] = (int)Float.parseFloat(sheetData[4].replace("'", ""));
                if (sheetData.length > 5 && sheetData[5].length() != 0) sheetMinY[i] = (int)Float.parseFloat(sheetData[5].replace("'", ""));
                sheetCodes[i] = Integer.parseInt(sheetData[2]);
            }
        } catch (IOException e) {
            Log.v("smma", "SectorController: IOException1:" + e.getMessage());
            return;
        } finally {
            try {
                br.close();
            } catch (IOException e) {
            }
        }
    }

    public static SectorController getInstance() {
        if (instance == null) {
            instance = new SectorController();
        }
        return instance;
    }

    /**
     * Returns the first sheet in file order whose box holds the point, or "" if none does. Min
     * bounds are inclusive and max bounds exclusive, so a point on a shared edge belongs to the
     * sheet that starts there.
     */
    public String findSheetName(int x, int y, int zoom) {
        for (int i = 0; i < sheetCount; i++) {
            if (x >= sheetMinX[i] && x < sheetMaxX[i] && y < sheetMaxY[i] && y >= sheetMinY[i]) {
                return sheetNames[i];
            }
        }
        return "";
    }

    /**
     * Each single-bit value 2^k for k from 0 to 7 maps to "sector" k+1, so 4 gives sector3, and -1
     * and 0 have their own keys. A combined mask such as 3 gives "???".
     */
    public String getSheetLabel(int shape) {
        if (shape == -1) return AssetController.getInstance().getString("nosector");
        if (shape == 0) return AssetController.getInstance().getString("sector0");
        if (shape == 1) return AssetController.getInstance().getString("sector1");
        if (shape == 2) return AssetController.getInstance().getString("sector2");
        if (shape == 4) return AssetController.getInstance().getString("sector3");
        if (shape == 8) return AssetController.getInstance().getString("sector4");
        if (shape == 16) return AssetController.getInstance().getString("sector5");
        if (shape == 32) return AssetController.getInstance().getString("sector6");
        if (shape == 64) return AssetController.getInstance().getString("sector7");
        if (shape == 128) return AssetController.getInstance().getString("sector8");
        return "???";
    }

    /**
     * Returns 1 for every tile, so only bit 0 is set.
     */
    public int getSectorFlags(int tileEast, int tileNorth) {
        return 1;
    }

    /**
     * Each set bit k from 0 to 7 appends the digit k+1, with the separator only between digits, so
     * a mask of 0x05 with "," would give "1,3". Points outside isInSwisstopoBounds give "" before
     * the flags are read.
     */
    public String buildSectorLabel(int tileEast, int tileNorth, String separator) {
        if (!SwisstopoUtils.isInSwisstopoBounds(tileEast, tileNorth)) return "";
        String s = "";
        int flag = getSectorFlags(tileEast, tileNorth);
        if ((flag & 0x01) != 0) s += "1";
        if ((flag & 0x02) != 0) s = (s.length() > 0) ? s + separator + "2" : s + "2";
        if ((flag & 0x04) != 0) s = (s.length() > 0) ? s + separator + "3" : s + "3";
        if ((flag & 0x08) != 0) s = (s.length() > 0) ? s + separator + "4" : s + "4";
        if ((flag & 0x10) != 0) s = (s.length() > 0) ? s + separator + "5" : s + "5";
        if ((flag & 0x20) != 0) s = (s.length() > 0) ? s + separator + "6" : s + "6";
        if ((flag & 0x40) != 0) s = (s.length() > 0) ? s + separator + "7" : s + "7";
        if ((flag & 0x80) != 0) s = (s.length() > 0) ? s + separator + "8" : s + "8";
        return s;
    }

    /**
     * Throwing here stops the singleton from being copied through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
