/*
 * Holds one affirmation's text with its numeric id and the asset folder it came from, and builds
 * the full list for a group by reading that folder's affirmations.txt from the app assets. The id
 * and folder are what MediaHandler.load() combines into the track's asset path.
 */
package objects;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Affirmation {
    private String affirmation;
    private int id;
    private String pre;

    public Affirmation(int id, String affirmation, String pre) {
        this.pre = pre;
        this.id = id;

        this.affirmation = affirmation;


    }

    public Affirmation() {

    }




    public String getAffirmation() {
        return affirmation;
    }



    public void setAffirmation(String affirmation) {
        this.affirmation = affirmation;
    }

    public int getId() {
        return id;
    }
    public String getPre() {return pre;}

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Group 0, 1 or 2 picks the asset folder. Read errors are swallowed, and whatever lines were
     * read before the error are returned, so the list may be empty.
     */
    public static ArrayList<Affirmation> generateAffirmations(Context context, int group) {
        String filename = "";
        switch (group) {
            case 0:
                filename = "billionaires";
                break;
            case 1:
                filename = "entrepreneurship";
                break;
            case 2:
                filename = "millionaires";
                break;
        }

        ArrayList<Affirmation> affirmations = new ArrayList<>();
        int x= 0;
        BufferedReader reader = null;
        try {

                reader = new BufferedReader(
                        new InputStreamReader(context.getAssets().open(filename+"/affirmations.txt")));



            // one affirmation per line, numbered from 1
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                x += 1;

                affirmations.add(new Affirmation(x,mLine,filename));

            }
        } catch (IOException e) {
        } finally {
            // reader stays null if opening the asset failed, so close() runs only when the stream
            // was opened; a failure while closing is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }


        return affirmations;

    }

}
