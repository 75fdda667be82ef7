/*
 * Stand-in of the phone's MIDP runtime: a record store kept as the file NAME.rms in the folder that
 * the system property rms.dir names (default: rms in the working directory), so that it lasts from
 * one start to the next as on a phone. Every change is written at once. Records are numbered from 1.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RecordStore
{
	private final File file;
	private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
	private int nextId = 1;

	private RecordStore(File file) throws IOException
	{
		this.file = file;
		if(!file.exists())
		{
			save();
			return;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			nextId = in.readInt();
			for(int n = in.readInt(); n > 0; n--)
			{
				int id = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				records.put(id, data);
			}
		}
	}

	/**
	 * Unlike MIDP, which returns the suite's already open store, each call here reads the file
	 * into a new object.
	 */
	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) throws RecordStoreException
	{
		File file = new File(System.getProperty("rms.dir", "rms"), recordStoreName + ".rms");
		if(!createIfNecessary && !file.exists())
			throw new RecordStoreNotFoundException(recordStoreName);
		try
		{
			return new RecordStore(file);
		}
		catch(IOException e)
		{
			throw new RecordStoreException(e.toString());
		}
	}

	public int getNumRecords()
	{
		return records.size();
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException
	{
		int id = nextId++;
		records.put(id, Arrays.copyOfRange(data, offset, offset + numBytes));
		write();
		return id;
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException
	{
		if(!records.containsKey(recordId))
			throw new InvalidRecordIDException("no record " + recordId);
		records.put(recordId, Arrays.copyOfRange(newData, offset, offset + numBytes));
		write();
	}

	/**
	 * Filter, comparator and keepUpdated are ignored in this stub, unlike MIDP.
	 */
	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
	{
		final Iterator<byte[]> next = records.values().iterator();
		return new RecordEnumeration()
		{
			public byte[] nextRecord() throws InvalidRecordIDException
			{
				if(!next.hasNext())
					throw new InvalidRecordIDException("no next record");
				return next.next().clone();
			}
		};
	}

	/**
	 * Does nothing in this stub, unlike MIDP, where a closed store rejects later calls.
	 */
	public void closeRecordStore()
	{
	}

	private void write() throws RecordStoreException
	{
		try
		{
			save();
		}
		catch(IOException e)
		{
			throw new RecordStoreException(e.toString());
		}
	}

	private void save() throws IOException
	{
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			out.writeInt(nextId);
			out.writeInt(records.size());
			for(Map.Entry<Integer, byte[]> record : records.entrySet())
			{
				out.writeInt(record.getKey());
				out.writeInt(record.getValue().length);
				out.write(record.getValue());
			}
		}
	}
}
