import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Record layout in store "crosswords": 1 holds rankings, 2 holds the unfinished game, and 3 holds
 * a one-byte unlock flag. The IDs depend on createRecords adding them in that order to a new
 * store.
 */
public class SaveStore {
	// this structure holds the saved preferences for crossword game;
	public static int entryCount=20;
	public  int levelIndex=0;
	public long savedStartTime=0;
	public boolean flag=false;
	
	public   String names[]=new String[entryCount];
	public  long times[]=new long[entryCount];
	
	private   RecordStore store=null;


	
	
	public   SaveStore(){
		try {
			store = RecordStore.openRecordStore("crosswords", true);
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		// On a fresh store getRecord(1) throws InvalidRecordIDException, which leads to
		// createRecords.
		try {
			// try to read records
			ByteArrayInputStream byteIn = new ByteArrayInputStream(
					store.getRecord(1));
			DataInputStream dataIn = new DataInputStream(byteIn);

			try {
				// If the record is short, EOF stops the loop and the remaining entries stay null
				// and 0.
				for(int i=0;i<entryCount;i++){
					names[i]=dataIn.readUTF();
					times[i]=dataIn.readLong();
				};
				
			} catch (EOFException e) {
				System.out.println(e);
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			} finally {
				try {
					dataIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// load the game upgraded/unlocked flag
			InputStream bytein2 = new ByteArrayInputStream(
			store.getRecord(3));
			final DataInputStream datain2 = new DataInputStream(bytein2);
			try {
				// Only the first byte counts, and only the value 1 sets flag. An empty record
				// leaves data[0] at 0.
				byte[] data=new byte[1];				
				bytein2.read(data);
				if (data != null && data.length>0 && data[0] == 1) {
					flag=true;
					}
				} 
			catch (EOFException e) {
				System.out.println(e);
				e.printStackTrace();
				} 
			catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
				} 
			finally {
				try {
					datain2.close();
					} 
				catch (IOException e) {
					e.printStackTrace();
					}
				}
		} catch (RecordStoreNotOpenException e) {

		} catch (InvalidRecordIDException e) {
			// records do not exist yet
			createRecords();
		} catch (RecordStoreException e) {

		}
		
	}

  /**
   * The order of the addRecord calls fixes the IDs: rankings become 1, and the two one-byte
   * placeholders become 2 and 3.
   */
  public void createRecords(){
  	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();//申明对象，记录需存储信息
  	DataOutputStream dataOut = new DataOutputStream(byteOut);
     try {
       for(int i=0;i<entryCount;i++){
       	// A time of 0 marks an empty slot for isNewRecord.
       	dataOut.writeUTF("AAA");
         dataOut.writeLong(0);
         names[i]="AAA";
         times[i]=0;
         
       };
       
     }catch (IOException e) {
			System.out.println(e);
       e.printStackTrace();
			}

    byte[] data=byteOut.toByteArray();
     try {
       store.addRecord(data,0,data.length);
     }catch (RecordStoreException e) {
			System.out.println(e);
        e.printStackTrace();
		}	
     finally{
       try {
         dataOut.close();
       }
       catch (IOException e) {
         e.printStackTrace();
       }      
     }

     try {
			store.addRecord(new byte[1], 0, 1);
		} catch (RecordStoreNotOpenException e2) {
			e2.printStackTrace();
		} catch (RecordStoreFullException e2) {
			e2.printStackTrace();
		} catch (RecordStoreException e2) {
			e2.printStackTrace();
		}

		try {
			store.addRecord(new byte[1], 0, 1);
		} catch (RecordStoreNotOpenException e2) {
			e2.printStackTrace();
		} catch (RecordStoreFullException e2) {
			e2.printStackTrace();
		} catch (RecordStoreException e2) {
			e2.printStackTrace();
		}		
	
     System.out.println("create rms");

     
     }



/**
 * Rewrites record 1 with all entryCount entries, so every names entry must be set.
 */
public void saveRanking(){//保存游戏中评分给数据库数据

  ByteArrayOutputStream byteOut = new ByteArrayOutputStream();//声明对象，记录需存储信息
  DataOutputStream dataOut = new DataOutputStream(byteOut);

   try {
     // write the grade points

     for(int i=0;i<entryCount;i++){
      dataOut.writeUTF(names[i]);
     dataOut.writeLong(times[i]);};
   } catch (IOException e) {
     System.out.println(e);
     e.printStackTrace();
   	}

  byte[] data = byteOut.toByteArray();
  try {
    // The first record is reserved for the rankings
    store.setRecord(1, data, 0, data.length);
  } 
  catch (RecordStoreException e) {
    System.out.println(e);
    e.printStackTrace();
  }
  finally{
    try {
      dataOut.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }    
  }
 
}

public void saveFlag(){
  try {
    store.setRecord(3, new byte[]{1}, 0, 1);} 
  catch (RecordStoreException e) {
    System.out.println(e);
    e.printStackTrace();
    }
    // flag is set in memory even if the write failed.
    flag=true; 
}




	// it saves current level, grid, and when the level was started
	public  void saveProgress(int level, char[][] grid,long startTime) {// 使用的保存方法
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();//声明对象，记录需存储信息
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		try {
			// write the current level
			dataOut.writeInt(level);

			// write when this level was started
			dataOut.writeLong(startTime);

			// write the dimension
			int rows = grid.length;
			int columns = grid[0].length;

			dataOut.writeInt(columns);
			dataOut.writeInt(rows);

			// write the content
			// here be sure to use dataOut.writeChar(), not dataOut.writeChars()!!
			for (int m = 0; m < rows; m++) {
				for (int n = 0; n < columns; n++) {
					dataOut.writeChar(grid[m][n]);
				}
			}
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}

		byte[] data = byteOut.toByteArray();
		try {
			// The second record is reserved for the undone state
			store.setRecord(2, data, 0, data.length);
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		finally{
			try {
				dataOut.close();
			}
			catch (IOException e) {
				e.printStackTrace();
      			}			
		}
		System.out.println("saved undone data");
		// Resets savedStartTime after the save.
		savedStartTime=0;
	}



	// clear the whole saved progress
	public  void clearProgress() {
		// don't use setRecord(ID, null, 0, 0)!!! it clears
		// the record entry so much so that getRecord(ID)
		// no longer returns the correct data
		try {
			// One byte is under the 2-byte minimum in loadGrid, so this reads back as "no saved
			// game".
			store.setRecord(2, new byte[1], 0, 1);
    	} 
		catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		}
		catch (RecordStoreFullException e) {
			e.printStackTrace();
		} 
		catch (RecordStoreException e) {
			e.printStackTrace();
		}
		System.out.println("empty");
 		savedStartTime=0;
  }

	// restore the game state
	public  char[][] loadGrid()  {
			char[][] grid = null;
		try{
		ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(2));
		System.out.println(store.getRecord(2).length);
		// Fewer than 2 bytes means no saved game, and null is returned.
		if(byteIn.available()<2){
  		try {
				byteIn.close();
    		} catch (IOException e) {
				e.printStackTrace();
    		}
			return null;
		}
		final DataInputStream dataIn = new DataInputStream(byteIn);

		try {
			// load the current level number
			// levelIndex and savedStartTime are updated while reading, so a failed read can leave
			// them changed and the grid partly filled.
			levelIndex=dataIn.readInt();
	

			savedStartTime = dataIn.readLong();
	

			// load grid dimension
			final int columns = dataIn.readInt();
			final int rows = dataIn.readInt();
		

			grid = new char[rows][columns];
			final int len = columns * rows;
		

			for (int m = 0; m < len; m++) {
				// Maps the flat index to row and column. With columns 5, m = 7 gives grid[1][2].
				grid[m / columns][m % columns] = dataIn.readChar();
    }


		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dataIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		}
		catch (RecordStoreNotOpenException e) {

			}
			catch (InvalidRecordIDException e) {

			}  catch (RecordStoreException e) {

			}

		return grid;
  }

/**
 * Returns true when time beats slot level or the slot is empty (0). For example, times[level] = 120
 * and time = 90 gives true.
 */
public boolean isNewRecord(int level,long time){
  if(time<times[level]||times[level]==0){

    return true;
  }
  return false;

};

/**
 * Changes memory only; saveRanking writes it to the store.
 */
public void setRecord(int level,long time, String name){

  times[level]=time;
  names[level]=name;
};

}
