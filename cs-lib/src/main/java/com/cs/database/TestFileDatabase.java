/*
 * Reads measurement records back from a fixed object-stream file. The file starts with a protocol
 * count. Each protocol then holds a header object, a channel count, and for each channel a header
 * object, a record count and that many records. The table reader keeps up to 2000 record objects
 * per channel. The graphic reader reads only the first two channels and expects each record as a
 * raw int id followed by a float value. Both readers return only the last protocol's channels, and
 * both return null on any exception.
 */
package com.cs.database;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class TestFileDatabase {
	private static final String FILE_NAME = "DBs\\1M 5 channel new format new.csd";
	private static final int NUM_OF_SELECTED_CHANNEL = 2;

	// read table view data
	public static NMeasurementRecord[][] readTableViewData() {
		try {
			NMeasurementRecord[][] mrecords = null;
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					FILE_NAME));
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				NProtocolHeader pheader = (NProtocolHeader) in.readObject();
				int chheaderSize = in.readInt();
				// The array is rebuilt for every protocol, so after the loop only the last
				// protocol's channels remain.
				mrecords = new NMeasurementRecord[chheaderSize][];
				for (int j = 0; j < chheaderSize; j++) {
					NChannelHeader chheader = (NChannelHeader) in.readObject();
					int records = in.readInt();
					// There are always 2000 slots. A channel with 500 records leaves indices 500
					// to 1999 null, while one with 3000 fills all slots and reads the other 1000
					// only to move the stream on.
					mrecords[j] = new NMeasurementRecord[2000];
					for (int k = 0; k < records; k++) {
						if (k < 2000)
							mrecords[j][k] = (NMeasurementRecord) in
									.readObject();
						else
							// fast forward read records not needed; this
							// reduces the number of records to maximal 2000
							in.readObject();
					}
				}
			}
			return mrecords;
		} catch (Exception e) {
			System.out.println("importPHeaderToSingleFile: "
					+ e.getMessage());
			return null;
		}

	}

	// read graphic view data
	public static NMeasurementRecord[][] readGraphicViewData() {
		try {
			NMeasurementRecord[][] mrecords = null;
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					FILE_NAME));
			int size = in.readInt();
			NMeasurementRecord mrecord = new NMeasurementRecord();
			for (int i = 0; i < size; i++) { // for all protocols
				NProtocolHeader pheader = (NProtocolHeader) in.readObject();

				// The stored channel count is discarded and exactly NUM_OF_SELECTED_CHANNEL
				// channels are read. Each protocol in the file must therefore hold at least that
				// many.
				in.readInt(); // read out the number of selected channel
				mrecords = new NMeasurementRecord[NUM_OF_SELECTED_CHANNEL][];
				for (int j = 0; j < NUM_OF_SELECTED_CHANNEL; j++) {// for all selected channel
					NChannelHeader chheader = (NChannelHeader) in.readObject();

					int records = in.readInt();
					System.out.println("available  " + in.available());
					System.out.println("size  " + records);
					mrecords[j] = new NMeasurementRecord[records];

					for (int k = 0; k < records; k++) {
						mrecords[j][k] = new NMeasurementRecord();
						// Here a record is two primitives read in order, the int id and then the
						// float value, not a serialized object.
						mrecords[j][k].id = in.readInt();
						mrecords[j][k].value = in.readFloat();
					}
				}
			}
			in.close();
			return mrecords;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
