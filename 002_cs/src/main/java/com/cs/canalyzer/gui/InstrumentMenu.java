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
import com.cs.cscomm.structs.CSCOMM_LOGGER_FILE_INFO_DS310;
import com.cs.cscomm310.CSBus310;
import com.cs.cscomm310.CSCOMMExtend;
import com.cs.cscomm310.CSEthernet310;
import com.cs.cscomm310.CSEthernetToCSBus;
import com.cs.cscomm310.CSUSB310;
import com.cs.database.CSMDF;
import com.cs.database.NProtocolHeader;
import com.cs.device.Device;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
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

	/** Connection kinds offered in the connect dialog, in the order of its list. */
	static final String[] KINDS = { "TCP/IP (Ethernet logger)", "TCP/IP to RS485 gateway", "RS485 (serial port)", "USB",
			"FA300 sensor (serial port)", "VA300 sensor (serial port)", "Flow processor (serial port)", "CS2390 / AHLBorn (serial port)" };
	static final String[] FAMILIES = { "CS-Bus", "CS-Bus extended (DS310 family)" };

	private final JFrame owner;
	private final Supplier<CSMDF> database;
	private final Runnable recordsAdded;
	private CSComm comm;
	private Device device;
	private final List<JMenuItem> deviceItems = new ArrayList<>();

	public InstrumentMenu(JFrame owner, Supplier<CSMDF> database, Runnable recordsAdded) {
		super("Instrument");
		this.owner = owner;
		this.database = database;
		this.recordsAdded = recordsAdded;
		item("Connect...", false, e -> connect());
		item("Find devices on the network", false, e -> findOnNetwork());
		addSeparator();
		item("Channels and live values...", true, e -> showChannels());
		item("Channel description...", true, e -> editDescription());
		item("Set device clock to computer time", true, e -> setClock());
		item("Read logger into database...", true, e -> readLogger());
		addSeparator();
		item("Disconnect", true, e -> disconnect());
	}

	private void item(String text, boolean needsDevice, Consumer<Object> action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.accept(e));
		item.setEnabled(!needsDevice);
		if (needsDevice) {
			deviceItems.add(item);
		}
		add(item);
	}

	/** The transport class for a connection kind, device family and serial port number. */
	static CSComm createTransport(int kind, boolean extended, int port) {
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

	/** Finds the devices behind a transport: by IP address on TCP/IP, by discovery elsewhere. */
	static ArrayList<Device> findDevices(CSComm comm, int kind, String ip) {
		ArrayList<Device> found = kind <= 1 ? comm.detectDeviceByInputIdAddress(ip) : comm.autoDiscoverDevice(new ArrayList<Device>());
		ArrayList<Device> result = new ArrayList<>();
		if (found != null) {
			for (Device d : found) {
				if (!"Invalid".equals(d.getDetectStatus()) && (kind != 3 || comm.getDeviceInformation(d) == 0)) {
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
		form.add(new JLabel("Connection"));
		form.add(kind);
		form.add(new JLabel("Device family"));
		form.add(family);
		form.add(new JLabel("IP address"));
		form.add(ip);
		form.add(new JLabel("Serial port (COM)"));
		form.add(port);
		if (JOptionPane.showConfirmDialog(owner, form, "Connect to an instrument", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		disconnect();
		int k = kind.getSelectedIndex();
		CSComm transport = createTransport(k, family.getSelectedIndex() == 1, (Integer) port.getValue());
		run("Searching for devices...", () -> findDevices(transport, k, ip.getText().trim()), devices -> {
			if (devices.isEmpty()) {
				transport.closePort("");
				JOptionPane.showMessageDialog(owner, "No device answered.", "Connect", JOptionPane.WARNING_MESSAGE);
				return;
			}
			Device chosen = devices.size() == 1 ? devices.get(0) : choose(devices);
			if (chosen == null) {
				transport.closePort("");
				return;
			}
			if (chosen.getIpAddress() == null || "0".equals(chosen.getIpAddress())) {
				chosen.setIpAddress(ip.getText().trim());
			}
			comm = transport;
			device = chosen;
			if (device.getName() == null || device.getName().isEmpty()) {
				device.setName("Device " + device.getUUID());
			}
			for (JMenuItem item : deviceItems) {
				item.setEnabled(true);
			}
			JOptionPane.showMessageDialog(owner, "Connected to " + describe(device) + ".", "Connect", JOptionPane.INFORMATION_MESSAGE);
		});
	}

	private Device choose(List<Device> devices) {
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = describe(devices.get(i));
		}
		Object picked = JOptionPane.showInputDialog(owner, "Devices found:", "Connect", JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(picked)) {
				return devices.get(i);
			}
		}
		return null;
	}

	static String describe(Device d) {
		return "serial number " + d.getUUID() + ", address " + d.getAddress() + ", type " + d.getIdentification() + ", version "
				+ d.getSoftwareVersion();
	}

	private void findOnNetwork() {
		run("Searching the network...", () -> new DiscoverDevicesViaBroadcast("csbus").getIPortInfoList(), list -> {
			StringBuilder text = new StringBuilder();
			for (Object o : list) {
				IPort p = (IPort) o;
				text.append(p.getIpAddr().substring(1)).append("  MAC ").append(p.getMacAddr()).append("  device number ")
						.append(p.getDeviceNumber()).append('\n');
			}
			JOptionPane.showMessageDialog(owner, text.length() == 0 ? "No device answered." : text.toString(), "Devices on the network",
					JOptionPane.INFORMATION_MESSAGE);
		});
	}

	private boolean extended() {
		return comm instanceof CSCOMMExtend;
	}

	/** Channels shown: the device's channels, or up to its maximum count for the extended family. */
	static int channelCount(CSComm comm, Device d) {
		return comm instanceof CSCOMMExtend ? Math.min(d.getMaxChannelCount(), d.getChannelCount()) : d.getChannelCount();
	}

	private void showChannels() {
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Channel", "Description", "Value", "Unit" }, 0);
		JDialog dialog = new JDialog(owner, "Channels of " + device.getUUID(), false);
		dialog.add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		dialog.setSize(560, 300);
		dialog.setLocationRelativeTo(owner);
		Timer timer = new Timer(2000, null);
		timer.addActionListener(e -> run(null, () -> comm.retrieveAllMeasurementValues(device), r -> fill(model)));
		dialog.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				timer.stop();
			}
		});
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		run("Reading channels...", () -> comm.refreshChannelInformation(device), r -> {
			if (r != 0) {
				JOptionPane.showMessageDialog(owner, "Reading the channels failed (" + r + ").", "Channels", JOptionPane.ERROR_MESSAGE);
				return;
			}
			fill(model);
			dialog.setVisible(true);
			timer.start();
		});
	}

	private void fill(DefaultTableModel model) {
		model.setRowCount(0);
		for (int i = 1; i <= channelCount(comm, device); i++) {
			int status = device.getChannel(i).getMeasurementValueStatus();
			model.addRow(new Object[] { i, device.getChannel(i).getDescription(), status == 2 ? "invalid" : device.getMeasurementValue(i),
					device.getMeasurementUnit(i) });
		}
	}

	private void editDescription() {
		JSpinner channel = new JSpinner(new SpinnerNumberModel(1, 1, 254, 1));
		JTextField text = new JTextField(20);
		JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
		form.add(new JLabel("Channel"));
		form.add(channel);
		form.add(new JLabel("New description"));
		form.add(text);
		if (JOptionPane.showConfirmDialog(owner, form, "Channel description", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		int ch = (Integer) channel.getValue();
		run("Writing...", () -> {
			int reply = comm.setChannelDescription(device, ch, text.getText());
			return reply < 0 ? "Writing failed (" + reply + ")." : "The device now has: " + comm.getChannelDescription(device, ch);
		}, message -> JOptionPane.showMessageDialog(owner, message, "Channel description", JOptionPane.INFORMATION_MESSAGE));
	}

	private void setClock() {
		run("Setting the clock...", () -> {
			int reply = comm.setDeviceTime(device, Calendar.getInstance());
			Calendar back = Calendar.getInstance();
			int read = comm.getDeviceTime(device, back);
			return reply < 0 || read < 0 ? "The device did not accept the time (" + Math.min(reply, read) + ")." : "Device time: " + back.getTime();
		}, message -> JOptionPane.showMessageDialog(owner, message, "Device clock", JOptionPane.INFORMATION_MESSAGE));
	}

	private void readLogger() {
		CSMDF db = database.get();
		if (db == null) {
			JOptionPane.showMessageDialog(owner, "Open a database first.", "Read logger", JOptionPane.WARNING_MESSAGE);
			return;
		}
		Calendar start = null, end = null;
		int period = JOptionPane.showConfirmDialog(owner, "Read only a time period?", "Read logger", JOptionPane.YES_NO_CANCEL_OPTION);
		if (period == JOptionPane.CANCEL_OPTION || period == JOptionPane.CLOSED_OPTION) {
			return;
		}
		if (period == JOptionPane.YES_OPTION) {
			start = Calendar.getInstance();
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
		Calendar from = start, to = end;
		run("Reading the logger...", () -> extended() ? readFiles((CSCOMMExtend) comm, device, db, from, to) : readProtocols(comm, device, db, from, to), count -> {
			if (count > 0) {
				recordsAdded.run();
			}
			JOptionPane.showMessageDialog(owner, count + " record file(s) read into the database.", "Read logger",
					JOptionPane.INFORMATION_MESSAGE);
		});
	}

	/** CSComm family: one record file per stored protocol, all of it or the chosen period. */
	static int readProtocols(CSComm comm, Device device, CSMDF db, Calendar from, Calendar to) {
		if (from == null) {
			ArrayList<NProtocolHeader> read = comm.readLoggedData(device, db);
			return read == null ? 0 : read.size();
		}
		int count = 0;
		for (int i = 1; i <= comm.getLoggerNumberOfProtocolHeader(device); i++) {
			Calendar start = (Calendar) from.clone(), end = (Calendar) to.clone();
			if (comm.readLoggedData(device, db, i, start, end) != null) {
				count++;
			}
		}
		return count;
	}

	/** CSCOMMExtend family: each logger file is read as a record file, all of it or the chosen period. */
	static int readFiles(CSCOMMExtend ext, Device device, CSMDF db, Calendar from, Calendar to) {
		int files = ext.getLoggerNumberOfProtocolHeader(device);
		ArrayList<CSCOMM_LOGGER_FILE_INFO_DS310> list = files > 0 ? ext.getLoggerFileList(device, files, 0) : null;
		int count = 0;
		for (int i = 0; list != null && i < list.size(); i++) {
			CSCOMM_LOGGER_FILE_INFO_DS310 info = list.get(i);
			String name = new String(info.fileName, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
			String target = device.getUUID() + "_" + System.currentTimeMillis() + "_" + i + "." + CSMDF.FILE_EXTENSION;
			String dir = db.getDatabaseDirectory();
			int headerLength = NProtocolHeader.OFFSET_START_CHANNEL_HEADER + 918 * (info.numOfChannel & 0xFF);
			if (ext.readLoggerCSDFileHeader(device, name, dir, 1, headerLength, target, db) <= 0) {
				new File(dir + target).delete();
				continue;
			}
			int reply = from == null ? ext.readSingleLoggerCSDSample(db, device, target, dir, 1, info)
					: ext.readSingleLoggerCSDSampleByTimePeriod(db, (Calendar) from.clone(), (Calendar) to.clone(), device, dir + target, 1, info);
			if (reply > 0) {
				count++;
			} else {
				new File(dir + target).delete();
			}
		}
		return count;
	}

	private void disconnect() {
		if (comm != null) {
			comm.closePort("");
		}
		comm = null;
		device = null;
		for (JMenuItem item : deviceItems) {
			item.setEnabled(false);
		}
	}

	/** Runs device work off the event thread; shows a wait cursor meanwhile and hands the result back. */
	private <T> void run(String busy, Callable<T> work, Consumer<T> done) {
		if (busy != null) {
			owner.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		}
		new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				return work.call();
			}

			@Override
			protected void done() {
				owner.setCursor(null);
				try {
					done.accept(get());
				} catch (Exception e) {
					JOptionPane.showMessageDialog(owner, "The instrument did not answer: " + e.getMessage(), getText(), JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}
}
