package com.cs.canalyzer.gui;

import com.cs.canalyzer.gui.dialog.settings.SelectTimePeriodDialog;
import com.cs.cscomm.AHLBorn;
import com.cs.cscomm.CSBus;
import com.cs.cscomm.CSComm;
import com.cs.cscomm.CSTCP_IP;
import com.cs.cscomm.DiscoverDevicesViaBroadcast;
import com.cs.cscomm.FA300;
import com.cs.cscomm.FlowProcessor;
import com.cs.cscomm.IPort;
import com.cs.cscomm.TCP_IP_RS485;
import com.cs.cscomm.USBDS300;
import com.cs.cscomm.VA300;
import com.cs.cscomm.structs.CSCOMM_DS310_CHANNEL_SETTING;
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.cscomm.structs.CSCOMM_LOGGER_HEADER_SETTING;
import com.cs.cscomm310.CSBus310;
import com.cs.cscomm310.CSCOMMExtend;
import com.cs.cscomm310.CSEthernet310;
import com.cs.cscomm310.CSEthernetToCSBus;
import com.cs.cscomm310.CSUSB310;
import com.cs.cscomm310.CommConstDS310;
import com.cs.database.CSMDF;
import com.cs.database.NProtocolHeader;
import com.cs.device.Channel;
import com.cs.device.Device;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * Instrument menu of the analyzer's main window: connects to a data logger or sensor through one
 * of the transports, finds devices, shows a device's channels and live values, writes and reads
 * back settings, and reads the logger into the current database.
 */
public class InstrumentMenu extends JMenu {

	private static final ResourceBundle TEXTS = ResourceBundle.getBundle("com/cs/canalyzer/CAATexts");

	/** Connection kinds offered in the connect dialog, in the order of its list. */
	static final String[] KINDS = { TEXTS.getString("TCP/IP_(Ethernet_logger)"), TEXTS.getString("TCP/IP_to_RS485_gateway"),
			TEXTS.getString("RS485_(serial_port)"), TEXTS.getString("USB"), TEXTS.getString("FA300_sensor_(serial_port)"),
			TEXTS.getString("VA300_sensor_(serial_port)"), TEXTS.getString("Flow_processor_(serial_port)"),
			TEXTS.getString("CS2390_/_AHLBorn_(serial_port)") };
	/**
	 * Index 1 selects the extended transports in createTransport.
	 */
	static final String[] FAMILIES = { TEXTS.getString("CS-Bus"), TEXTS.getString("CS-Bus_extended_(DS310_family)") };

	private final JFrame owner;
	private final Supplier<CSMDF> database;
	private final Runnable recordsAdded;
	private CSComm comm;
	private Device device;
	/** the open channels window, closed on disconnect */
	private JDialog channels;
	private final List<JMenuItem> deviceItems = new ArrayList<>();
	/** held while device work runs, so that one transfer at a time uses the connection */
	private final Object io = new Object();

	public InstrumentMenu(JFrame owner, Supplier<CSMDF> database, Runnable recordsAdded) {
		super(TEXTS.getString("Instrument"));
		this.owner = owner;
		this.database = database;
		this.recordsAdded = recordsAdded;
		// The order of these calls fixes the deviceItems indexes that connect relies on.
		item("Connect...", false, e -> connect());
		item("Find_devices_on_the_network", false, e -> findOnNetwork());
		addSeparator();
		item("Channels_and_live_values...", true, e -> showChannels());
		item("Channel_description...", true, e -> editDescription());
		item("Set_device_clock_to_computer_time", true, e -> setClock());
		item("Read_logger_into_database...", true, e -> readLogger());
		addSeparator();
		item("Disconnect", true, e -> disconnect());
	}

	private void item(String key, boolean needsDevice, ActionListener action) {
		JMenuItem item = new JMenuItem(TEXTS.getString(key));
		item.addActionListener(action);
		item.setEnabled(!needsDevice);
		if (needsDevice) {
			deviceItems.add(item);
		}
		add(item);
	}

	/** The transport class for a connection kind, device family and serial port number. */
	static CSComm createTransport(int kind, boolean extended, int port) {
		// Cases follow the order of KINDS. The default covers index 7, the CS2390.
		switch (kind) {
		case 0:
			return extended ? new CSEthernet310() : new CSTCP_IP();
		case 1:
			return extended ? new CSEthernetToCSBus() : new TCP_IP_RS485();
		case 2:
			return extended ? new CSBus310(port, 115200) : new CSBus(port);
		case 3:
			return extended ? new CSUSB310() : new USBDS300();
		case 4:
			return new FA300(port);
		case 5:
			return new VA300(port);
		case 6:
			return new FlowProcessor(port);
		default:
			return new AHLBorn(port);
		}
	}

	/**
	 * Finds the devices behind a transport: by IP address on TCP/IP, by discovery elsewhere. The
	 * flow processor is not discovered but answers at its start address; the FA300, VA300 and flow
	 * processor count as found only once their channels could be read.
	 */
	static ArrayList<Device> findDevices(CSComm comm, int kind, String ip) {
		// Kinds 0 and 1 are the TCP/IP connections.
		ArrayList<Device> found = kind <= 1 ? comm.detectDeviceByInputIdAddress(ip) : comm.autoDiscoverDevice(new ArrayList<Device>());
		// If discovery of a flow processor returns nothing, one device at its start address is
		// assumed.
		if (found == null && kind == 6) {
			found = new ArrayList<>();
			found.add(new Device());
			found.get(0).setAddress(String.valueOf(FlowProcessor.START_ADDRESS));
		}
		ArrayList<Device> result = new ArrayList<>();
		if (found != null) {
			for (Device d : found) {
				// Kind 3 is USB, and a USB device must give its information. Kinds 4 to 6 must
				// give their channels.
				if (!"Invalid".equals(d.getDetectStatus()) && (kind != 3 || comm.getDeviceInformation(d) == 0)
						&& (kind < 4 || kind > 6 || comm.refreshChannelInformation(d) == 0)) {
					result.add(d);
				}
			}
		}
		return result;
	}

	private void connect() {
		JComboBox<String> kind = new JComboBox<>(KINDS);
		JComboBox<String> family = new JComboBox<>(FAMILIES);
		JTextField ip = new JTextField("127.0.0.1");
		JSpinner port = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
		JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
		form.add(new JLabel(TEXTS.getString("Connection")));
		form.add(kind);
		form.add(new JLabel(TEXTS.getString("Device_family")));
		form.add(family);
		form.add(new JLabel(TEXTS.getString("IP_address")));
		form.add(ip);
		form.add(new JLabel(TEXTS.getString("Serial_port_(COM)")));
		form.add(port);
		if (JOptionPane.showConfirmDialog(owner, form, TEXTS.getString("Connect_to_an_instrument"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		// The port is committed before the dialog values are read.
		commit(port);
		// The old port is closed before the new transport is created.
		disconnect();
		int k = kind.getSelectedIndex();
		CSComm transport = createTransport(k, family.getSelectedIndex() == 1, (Integer) port.getValue());
		run(true, () -> findDevices(transport, k, ip.getText().trim()), devices -> {
			if (devices.isEmpty()) {
				// A transport that is not kept is closed here.
				transport.closePort("");
				JOptionPane.showMessageDialog(owner, TEXTS.getString("No_device_answered."), TEXTS.getString("Connect"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			// A single device is taken without asking.
			Device chosen = devices.size() == 1 ? devices.get(0) : choose(devices);
			if (chosen == null) {
				// A cancelled choice closes the transport.
				transport.closePort("");
				return;
			}
			// A missing IP address or "0" is replaced by the typed address.
			if (chosen.getIpAddress() == null || "0".equals(chosen.getIpAddress())) {
				chosen.setIpAddress(ip.getText().trim());
			}
			comm = transport;
			device = chosen;
			if (device.getName() == null || device.getName().isEmpty()) {
				// A device without a name is named after its UUID.
				device.setName(MessageFormat.format(TEXTS.getString("Device_name"), device.getUUID()));
			}
			for (JMenuItem item : deviceItems) {
				item.setEnabled(true);
			}
			// a serial sensor takes neither a description nor the clock; the CS2390 sets its clock its own way but keeps no description
			boolean sensor = comm instanceof FA300 || comm instanceof FlowProcessor; // the VA300 is an FA300
			// The indexes follow the order of the item calls in the constructor: 0 channels, 1
			// description, 2 clock, 3 logger, 4 disconnect.
			deviceItems.get(1).setEnabled(!sensor && !(comm instanceof AHLBorn));
			deviceItems.get(2).setEnabled(!sensor);
			JOptionPane.showMessageDialog(owner, MessageFormat.format(TEXTS.getString("Connected_to"), describe(device)), TEXTS.getString("Connect"),
					JOptionPane.INFORMATION_MESSAGE);
		});
	}

	private Device choose(List<Device> devices) {
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = describe(devices.get(i));
		}
		Object picked = JOptionPane.showInputDialog(owner, TEXTS.getString("Devices_found:"), TEXTS.getString("Connect"), JOptionPane.QUESTION_MESSAGE, null,
				names, names[0]);
		// A null pick, from a cancelled dialog, matches no name and returns null.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(picked)) {
				return devices.get(i);
			}
		}
		return null;
	}

	static String describe(Device d) {
		return MessageFormat.format(TEXTS.getString("Device_details"), d.getUUID(), d.getAddress(), String.valueOf(d.getIdentification()),
				d.getSoftwareVersion());
	}

	private void findOnNetwork() {
		run(true, () -> new DiscoverDevicesViaBroadcast("csbus").getIPortInfoList(), list -> {
			StringBuilder text = new StringBuilder();
			for (Object o : list) {
				IPort p = (IPort) o;
				text.append(MessageFormat.format(TEXTS.getString("Device_on_the_network"), p.getIpAddr().substring(1), p.getMacAddr(),
						String.valueOf(p.getDeviceNumber()))).append('\n');
			}
			JOptionPane.showMessageDialog(owner, text.length() == 0 ? TEXTS.getString("No_device_answered.") : text.toString(),
					TEXTS.getString("Devices_on_the_network"), JOptionPane.INFORMATION_MESSAGE);
		});
	}

	private boolean extended() {
		return comm instanceof CSCOMMExtend;
	}

	/** Channels shown: the device's channels, or up to its maximum count for the extended family. */
	static int channelCount(CSComm comm, Device d) {
		// For the extended family the count is the smaller of the maximum and the actual count.
		return comm instanceof CSCOMMExtend ? Math.min(d.getMaxChannelCount(), d.getChannelCount()) : d.getChannelCount();
	}

	private void showChannels() {
		DefaultTableModel model = new DefaultTableModel(new Object[] { TEXTS.getString("Channel"), TEXTS.getString("Description"),
				TEXTS.getString("Value"), TEXTS.getString("Unit") }, 0);
		JDialog dialog = new JDialog(owner, MessageFormat.format(TEXTS.getString("Channels_of"), device.getUUID()), false);
		dialog.add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		dialog.setSize(560, 300);
		dialog.setLocationRelativeTo(owner);
		// Only one channels window exists at a time. Disposing the old one fires windowClosed,
		// which stops its timer.
		if (channels != null) {
			channels.dispose();
		}
		channels = dialog;
		CSComm c = comm;
		Device d = device;
		Timer timer = new Timer(2000, null);
		timer.setRepeats(false); // the next reading starts once this one is in
		// Readings use the connection and device captured when the window opened. After disconnect
		// the window is no longer displayable, so the timer is not restarted.
		timer.addActionListener(e -> run(false, () -> c.retrieveAllMeasurementValues(d), r -> {
			if (dialog.isDisplayable()) {
				fill(model);
				timer.restart();
			}
		}));
		dialog.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				timer.stop();
			}
		});
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The window is shown and polling starts only if the first channel read succeeds.
		run(true, () -> comm.refreshChannelInformation(device), r -> {
			if (r != 0) {
				JOptionPane.showMessageDialog(owner, MessageFormat.format(TEXTS.getString("Reading_the_channels_failed"), String.valueOf(r)),
						TEXTS.getString("Channels"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			fill(model);
			dialog.setVisible(true);
			timer.start();
		});
	}

	private void fill(DefaultTableModel model) {
		model.setRowCount(0);
		// Channels are numbered from 1.
		for (int i = 1; i <= channelCount(comm, device); i++) {
			int status = device.getChannel(i).getMeasurementValueStatus();
			// The resolution becomes the decimal places. With resolution 2, 3.14159 shows as
			// "3.14".
			String value = String.format("%." + device.getChannel(i).getResolution() + "f", device.getMeasurementValue(i));
			// the extended family puts "slave type&slave address&sub device&sensor:" before the description
			String description = extended() ? device.getChannel(i).getDescription().replaceFirst("^[^:]*:", "") : device.getChannel(i).getDescription();
			model.addRow(new Object[] { i, description, status == Channel.VALUE_STATUS_INVALID ? TEXTS.getString("invalid") : value, device.getMeasurementUnit(i) });
		}
	}

	private void editDescription() {
		JSpinner channel = new JSpinner(new SpinnerNumberModel(1, 1, 254, 1));
		JTextField text = new JTextField(20);
		JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
		form.add(new JLabel(TEXTS.getString("Channel")));
		form.add(channel);
		form.add(new JLabel(TEXTS.getString("New_description")));
		form.add(text);
		if (JOptionPane.showConfirmDialog(owner, form, TEXTS.getString("Channel_description"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		commit(channel);
		int ch = (Integer) channel.getValue();
		run(true, () -> {
			int reply = extended() ? setSettingDescription((CSCOMMExtend) comm, device, ch, text.getText())
					: comm.setChannelDescription(device, ch, text.getText());
			// If the write returned an error, no read-back is made and its code is reported.
			String back = reply < 0 ? null : extended() ? settingDescription((CSCOMMExtend) comm, device, ch) : comm.getChannelDescription(device, ch);
			// the write took only if the device now holds the text
			return back == null || !back.contains(text.getText())
					? MessageFormat.format(TEXTS.getString("Writing_failed"), String.valueOf(reply < 0 ? reply : CSComm.COMM_FAIL))
					: MessageFormat.format(TEXTS.getString("The_device_now_has"), back);
		}, message -> JOptionPane.showMessageDialog(owner, message, TEXTS.getString("Channel_description"), JOptionPane.INFORMATION_MESSAGE));
	}

	/** The extended family keeps a channel's description in the channel's setting; null if that cannot be read. */
	static String settingDescription(CSCOMMExtend ext, Device d, int ch) {
		// Only the first setting returned is used.
		ArrayList<CSCOMM_DS310_CHANNEL_SETTING> set = ext.getStructChannel(d, ch, 1);
		return set == null || set.isEmpty() ? null : CSCOMMExtend.byteArrayToUTFStringStopAt0(set.get(0).ChannelDescription);
	}

	/** Writes a description into the channel's setting of the extended family; -255 if the setting cannot be read. */
	static int setSettingDescription(CSCOMMExtend ext, Device d, int ch, String text) {
		// The whole setting is read so that setStructChannel writes its other fields back
		// unchanged.
		ArrayList<CSCOMM_DS310_CHANNEL_SETTING> set = ext.getStructChannel(d, ch, 1);
		if (set == null || set.isEmpty()) {
			return CSComm.COMM_FAIL;
		}
		byte[] field = set.get(0).ChannelDescription, bytes = text.getBytes(StandardCharsets.UTF_8);
		// Clearing the field first stops the tail of a longer old description from surviving.
		Arrays.fill(field, (byte) 0);
		// At most length-1 bytes are copied, so the last byte stays 0 and
		// byteArrayToUTFStringStopAt0 finds an end. Longer text is cut.
		System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length - 1));
		ext.setStructChannel(d, ch, set.get(0));
		return 0;
	}

	private void setClock() {
		run(true, () -> {
			Calendar back = Calendar.getInstance();
			int reply, read;
			if (comm instanceof AHLBorn) { // the CS2390 takes the time and the date as texts and answers its time as a Timestamp
				AHLBorn cs2390 = (AHLBorn) comm;
				// Math.min makes the result negative if either the time or the date write failed.
				reply = Math.min(cs2390.configDevice(AHLBorn.PARAMETER_SET_TIME, new SimpleDateFormat("HHmmss").format(back.getTime())),
						cs2390.configDevice(AHLBorn.PARAMETER_SET_DATE, new SimpleDateFormat("ddMMyy").format(back.getTime())));
				Timestamp time = cs2390.getDeviceTime();
				read = time == null ? -1 : 0;
				if (time != null) {
					back.setTime(time);
				}
			} else {
				reply = comm.setDeviceTime(device, Calendar.getInstance());
				read = comm.getDeviceTime(device, back);
			}
			// The smaller code is the failing one, since both are negative or 0.
			return reply < 0 || read < 0 ? MessageFormat.format(TEXTS.getString("The_device_did_not_accept_the_time"), String.valueOf(Math.min(reply, read)))
					: MessageFormat.format(TEXTS.getString("Device_time"), String.valueOf(back.getTime()));
		}, message -> JOptionPane.showMessageDialog(owner, message, TEXTS.getString("Device_clock"), JOptionPane.INFORMATION_MESSAGE));
	}

	private void readLogger() {
		CSMDF db = database.get();
		if (db == null) {
			JOptionPane.showMessageDialog(owner, TEXTS.getString("Open_a_database_first."), TEXTS.getString("Read_logger"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		Calendar start = null, end = null;
		// the CS2390 hands over its whole memory
		int period = comm instanceof AHLBorn ? JOptionPane.NO_OPTION
				: JOptionPane.showConfirmDialog(owner, TEXTS.getString("Read_only_a_time_period?"), TEXTS.getString("Read_logger"), JOptionPane.YES_NO_CANCEL_OPTION);
		if (period == JOptionPane.CANCEL_OPTION || period == JOptionPane.CLOSED_OPTION) {
			return;
		}
		if (period == JOptionPane.YES_OPTION) {
			start = Calendar.getInstance();
			// The period proposed runs from three days ago to now.
			start.add(Calendar.DAY_OF_MONTH, -3);
			SelectTimePeriodDialog dialog = new SelectTimePeriodDialog(start, Calendar.getInstance(), true);
			dialog.setModal(true);
			dialog.setVisible(true);
			if (dialog.getSelection() != SelectTimePeriodDialog.SELECTION_OK) {
				return;
			}
			start = dialog.getStartTime();
			end = dialog.getEndTime();
		}
		// Effectively final copies are needed for the lambda.
		Calendar from = start, to = end;
		run(true, () -> extended() ? readFiles((CSCOMMExtend) comm, device, db, from, to) : readProtocols(comm, device, db, from, to), count -> {
			// Other windows are told about new records only if something was read.
			if (count > 0) {
				recordsAdded.run();
			}
			JOptionPane.showMessageDialog(owner, MessageFormat.format(TEXTS.getString("Record_files_read"), String.valueOf(count)),
					TEXTS.getString("Read_logger"), JOptionPane.INFORMATION_MESSAGE);
		});
	}

	/** CSComm family: one record file per stored protocol, all of it or its part of the chosen period; the CS2390 reads its own way. */
	static int readProtocols(CSComm comm, Device device, CSMDF db, Calendar from, Calendar to) {
		if (from == null) {
			ArrayList<NProtocolHeader> read = comm instanceof AHLBorn ? ((AHLBorn) comm).readCS2390LoggedData(device, db) : comm.readLoggedData(device, db);
			return read == null ? 0 : read.size();
		}
		int count = 0;
		// Protocol headers are numbered from 1.
		for (int i = 1; i <= comm.getLoggerNumberOfProtocolHeader(device); i++) {
			CSCOMM_LOGGER_HEADER_SETTING set = comm.getLoggerProtocolHeaderSetting(device, (short) i);
			// The start is cut to whole seconds so that the grid lines up with the second-based
			// rate. The rate is widened to long before scaling to ms so that it cannot overflow
			// int. A header that cannot be read skips its protocol.
			Calendar[] part = set == null ? null : part(CSCOMM_LOGGER_HEADER_SETTING.convertTime(set.StartTime).getTime() / 1000 * 1000,
					set.SampleRate * 1000L, set.StoredNumberOfSample, from, to);
			if (part != null && comm.readLoggedData(device, db, i, part[0], part[1]) != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The part of the period that a protocol holds, on the protocol's own sample grid: the times of its first and of its last
	 * sample in the period, or null if it has none there. The protocol has n samples, the first at start, one each rate ms.
	 */
	static Calendar[] part(long start, long rate, int n, Calendar from, Calendar to) {
		// Ceiling division gives the index of the first sample at or after from. For example, with
		// start 0, rate 60000 and from 90000, floorDiv(149999, 60000) is 2, so the first sample is
		// at 120000. If from lies before start, the index is clamped to 0.
		long first = Math.max(0, Math.floorDiv(from.getTimeInMillis() - start + rate - 1, rate));
		// Floor division gives the last sample at or before to, capped at the final sample n-1.
		// With to 300000 and n 4 the result is 3. With n 0 it is -1, so first > last and the
		// method returns null.
		long last = Math.min(n - 1, Math.floorDiv(to.getTimeInMillis() - start, rate));
		if (first > last) {
			return null;
		}
		Calendar[] part = { Calendar.getInstance(), Calendar.getInstance() };
		part[0].setTimeInMillis(start + first * rate);
		part[1].setTimeInMillis(start + last * rate);
		return part;
	}

	/** CSCOMMExtend family: each logger file is read as a record file, all of it or its part of the chosen period. */
	static int readFiles(CSCOMMExtend ext, Device device, CSMDF db, Calendar from, Calendar to) {
		int files = ext.getLoggerNumberOfProtocolHeader(device);
		// With no files, no list is requested.
		ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> list = files > 0 ? ext.getLoggerFileList(device, files, 0) : null;
		int count = 0;
		for (int i = 0; list != null && i < list.size(); i++) {
			CSCOMM_LOGGER_FILE_INFO_DS310 info = list.get(i);
			Calendar start = Calendar.getInstance();
			CommConstDS310.RTCLongToTime(start, info.timeFirstSample);
			// A null part means two things: with no period it means read the whole file, with a
			// period it means the file has no samples there. The branch below tells the two apart.
			Calendar[] part = from == null ? null : part(start.getTimeInMillis(), info.sampleRate * 1000L, info.numOfSample, from, to);
			if (part != null) {
				part[1].add(Calendar.SECOND, info.sampleRate); // the extended family reads the samples before the end
			} else if (from != null) {
				continue;
			}
			// trim also strips NUL padding, because it removes every character up to U+0020.
			String name = new String(info.fileName, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
			// The UUID, the current time and the file index keep target names apart, both within
			// one read and across repeated reads.
			String target = device.getUUID() + "_" + System.currentTimeMillis() + "_" + i + "." + CSMDF.FILE_EXTENSION;
			String dir = db.getDatabaseDirectory();
			// Masking with 0xFF keeps the low eight bits, so a channel count held as a signed byte
			// reads as 0 to 255.
			int headerLength = NProtocolHeader.OFFSET_START_CHANNEL_HEADER + CommConstDS310.CSD_FILE_ONE_CHANNEL_HEADER_LENGTH * (info.numOfChannel & 0xFF);
			if (ext.readLoggerCSDFileHeader(device, name, dir, 1, headerLength, target, db) <= 0) {
				// Removes whatever the failed header read left, so the database directory keeps no
				// half-written record file.
				new File(dir + target).delete();
				continue;
			}
			int reply = from == null ? ext.readSingleLoggerCSDSample(db, device, target, dir, 1, info)
					: ext.readSingleLoggerCSDSampleByTimePeriod(db, part[0], part[1], device, dir + target, 1, info);
			if (reply > 0) {
				count++;
			} else {
				new File(dir + target).delete();
			}
		}
		return count;
	}

	private void disconnect() {
		if (channels != null) {
			channels.dispose();
		}
		if (comm != null) {
			comm.closePort("");
		}
		comm = null;
		device = null;
		for (JMenuItem item : deviceItems) {
			item.setEnabled(false);
		}
	}

	/** Takes a number typed into a spinner even if its field still has the focus. */
	private static void commit(JSpinner spinner) {
		try {
			spinner.commitEdit();
		} catch (ParseException e) {
			// the spinner keeps its last valid value
		}
	}

	/** Runs device work off the event thread, with a wait cursor meanwhile if asked, and hands the result back. */
	private <T> void run(boolean waitCursor, Callable<T> work, Consumer<T> done) {
		if (waitCursor) {
			owner.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		}
		new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				// Transfers wait on the same lock, so a live-value reading waits behind a logger
				// read or clock setting.
				synchronized (io) {
					return work.call();
				}
			}

			@Override
			protected void done() {
				// The cursor is reset even when no wait cursor was set.
				owner.setCursor(null);
				try {
					// An exception from the work reaches here wrapped by get(). An exception
					// thrown by done is caught here as well.
					done.accept(get());
				} catch (Exception e) {
					// The menu's title serves as the dialog title.
					JOptionPane.showMessageDialog(owner, MessageFormat.format(TEXTS.getString("The_instrument_did_not_answer"), e.getMessage()), getText(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}
}
