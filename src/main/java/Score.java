import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Score
	{
	Score() { }

	/**
	 * Entries are "score:name" and come out sorted by score, highest first. Non-null entries need
	 * an integer before ":". For example, ["5:a","12:b",null] gives ["12:b","5:a",null].
	 */
	public String[] trier_score(String[] tableau) {

 String[] tableau_final = new String[tableau.length];
	int[] itableau = new int[tableau.length];

	int iChiffreTemp = -1;
	int iId = -1;


	for (int k=0;k<tableau.length;k++ ) {
		// A null entry counts as 0, so it sorts after positive scores.
		if (tableau[k]!=null ) itableau[k] = Integer.valueOf(tableau[k].substring(0,tableau[k].indexOf(":"))).intValue();
		else itableau[k] = 0;
		System.out.println(""+itableau[k]);
	}
	System.out.println("Conversion int ok");



	for (int i=0;i<tableau.length;i++ ) {

		for (int j=0;j<tableau.length;j++ ) {


			// Each taken slot is marked -1 and skipped. Because the test is strict, the earlier of
			// equal scores wins.
			if (itableau[j]>iChiffreTemp && itableau[j]!=-1) {
				iChiffreTemp = itableau[j];

				iId = j;
			System.out.println(""+iId);
			}

		}


		itableau[iId]=-1;
		tableau_final[i] = tableau[iId];
		System.out.println(""+tableau_final[i]);
		iId = -1;
		iChiffreTemp = -1;
	}


	return  tableau_final;
	}

    /** The name for the record store used by this midlet */
	static final String REC_STORE = "magicdance_db";
    /**
     * Shared static state. getHighScore returns this same array, overwritten on each read.
     */
    static RecordStore recStore = null;
	static String Sscore ;
	static String[] sScoreArray = new String[10];
	static int score;
    /**
     * Open a record store. Create it if it doesn't exist.
     */
    static void openRecStore() {
        try {
            recStore = RecordStore.openRecordStore( REC_STORE, true );
        }
        catch (Exception e) { System.err.println(e.toString());  }

    }   // end method openRecStore()



    /**
     * Close the record store.
     */
    static void closeRecStore() {
        // openRecStore must have succeeded first.
        try {recStore.closeRecordStore(); }
        catch (Exception e) { System.err.println(e.toString());  }
    }  // end method closeRecStore()


    /**
     * Write a record to the record store. The record holds the bytes of
     * the given text; pos is not used.
     */
     static void writeRecord(String texte,int pos) {
        byte[] rec = texte.getBytes();

        try { recStore.addRecord( rec, 0, rec.length ); }
        catch (Exception e) { System.err.println(e.toString());  }
		Sscore = texte;
    }  // end method writeRecord()


    /**
     * Read records. Test to see if there are any, and if so read them.
     * The records cannot be read in the order in which they were written
     * so use a RecordEnumeration. At most 10 records are read.
     */
    static void readRecordsUpdate() {
	int i=0;
        try {
            if (recStore.getNumRecords() > 0) {
                RecordEnumeration re = recStore.enumerateRecords( null, null, false );

                // Enumerate the records and store them as text.
                while ( re.hasNextElement() )
				{
                   // Stops at 10 to fit sScoreArray. Slots past the records read keep what they
                   // held before.
                   if (i==10) return;
                    byte[] data = re.nextRecord();
                    if ( data != null ) {
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream( data );
                            DataInputStream dis = new DataInputStream( bais );

                            score = dis.readInt();


                            dis.close();

                        }
                        catch(IOException e) {  }

                        // Decoded with the platform default encoding, the same one getBytes used
                        // when writing.
                        String texte = new String( data );
						Sscore = texte;

						sScoreArray[i] = Sscore;
						i=i+1;
                    }
                }

            }
        }
        catch (Exception e) { System.err.println(e.toString());  }

    }  // end method readRecordsUpdate()
    /**
     * Delete the records. The recordId values are obtained by
     * enumerating all the records.
     */
    static void deleteRecords() {
        try {
			System.out.println( "Number of records to delete: " + recStore.getNumRecords() );
            if ( recStore.getNumRecords() > 0 ) {
                RecordEnumeration re = recStore.enumerateRecords( null, null, false );

                // Enumerate the records and delete each one.
                while ( re.hasNextElement() ) {
                    int id = re.nextRecordId();   // get the id
					System.out.println( "RecodID to delete: " + id );
                    recStore.deleteRecord( id );  // delete it!
                }
            }
        }
        catch (Exception e) { System.err.println(e.toString());  }
    }   // end method deleteRecords()


     /**
      * Rewrites the whole store: all records are deleted, then the best scores.length of the old
      * non-null scores and the new entry are written, so a full table drops its lowest entry.
      * Read order is not guaranteed, so callers sort the result.
      */
     static String[] setHighScore(String[] scores,String NouvelleEntree) {

	   openRecStore();

	   deleteRecords();
	   // The new entry goes first, so it stays ahead of the empty slots when it scores 0.
	   String[] tableau = new String[scores.length+1];
	   tableau[0] = NouvelleEntree;
	   System.arraycopy(scores, 0, tableau, 1, scores.length);
	   tableau = new Score().trier_score(tableau);
	   int i=0;
	 for (i=0;i<scores.length;i++)
	 {
	 if (tableau[i]!=null)
	  {
		  writeRecord(tableau[i],i);

	  }

     }
			System.out.println("------------------------------");
	   closeRecStore();
	   sScoreArray = getHighScore();
	   return sScoreArray;
     }




     static String[] getHighScore() {
        openRecStore();
        readRecordsUpdate();
        closeRecStore();

		return sScoreArray;

    }






}
