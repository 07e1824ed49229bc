/*
 * Wraps one named RMS record store, opened and created if missing, that holds records of four
 * bytes followed by a big-endian int. saveRecord overwrites record 1 and addRecord appends; every
 * method swallows store exceptions, so recordCount then reports 0 and readRecord returns null.
 */
package branora.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class OptionsStore
{
	protected RecordStore store;
	protected String name;
	public OptionsStore(String name)
	{
		super();
		try
		{
			this.name = name;
			this.store = RecordStore.openRecordStore(this.name, true);
		}
		catch (javax.microedition.rms.RecordStoreFullException e)
		{
		}
		catch (javax.microedition.rms.RecordStoreException e)
		{
		}
	}
	public final int recordCount()
	{
		int numRecords = 0;
		try
		{
			numRecords = this.store.getNumRecords();
		}
		catch (javax.microedition.rms.RecordStoreException ex)
		{
		}
		return numRecords;
	} // END recordCount()
	public final byte[] readRecord(int index)
	{
		byte[] data = null;
		try
		{
			// RMS record IDs start at 1, so index 1 is the first record added.
			data = this.store.getRecord(index);
		}
		catch (javax.microedition.rms.RecordStoreFullException e)
		{
		}
		catch (javax.microedition.rms.RecordStoreException e)
		{
		}
		return data;
	} // END readRecord(int)
	public final void saveRecord(byte[] data, int highScore)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(data[0]);
			dos.writeByte(data[1]);
			dos.writeByte(data[2]);
			dos.writeByte(data[3]);
			dos.writeInt(highScore);
			data = baos.toByteArray();
			// Record 1 must already exist; otherwise setRecord throws InvalidRecordIDException, a
			// RecordStoreException swallowed here, and nothing is saved.
			this.store.setRecord(1, data, 0, data.length);
		} 
		catch (java.io.IOException e) {}
		catch (javax.microedition.rms.RecordStoreFullException e) {}
		catch (javax.microedition.rms.RecordStoreException e) {}
	} // END saveRecord(byte[], int)
	public final void addRecord(byte[] data, int highScore)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(data[0]);
			dos.writeByte(data[1]);
			dos.writeByte(data[2]);
			dos.writeByte(data[3]);
			dos.writeInt(highScore);
			data = baos.toByteArray();
			// The store gives the new record the next ID, 1 for an empty store, which
			// readRecord(1) in loadOptions relies on.
			this.store.addRecord(data, 0, data.length);
		}
		catch (java.io.IOException e)
		{
		}
		catch (javax.microedition.rms.RecordStoreFullException e)
		{
		}
		catch (javax.microedition.rms.RecordStoreException e)
		{
		}
	} //END addRecord(byte[], int
}
