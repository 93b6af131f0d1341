package com.cs.canalyzer.gui.dialog.settings;

import static com.cs.canalyzer.UiTestSupport.field;
import static org.junit.Assert.assertEquals;

import com.cs.canalyzer.UiTestSupport;
import com.cs.canalyzer.structs.BasicSetting;

import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.Test;

public class SettingsDialogsTest {

	/** A blank company name leaves the field empty; OK stores what was entered. */
	@Test
	public void storesTheEnteredServiceCompany() throws Exception {
		// OK also keeps the values in the home folder: a throw-away one here
		String home = System.getProperty("user.home");
		// The real home folder is restored right after OK, before any assertion can throw.
		System.setProperty("user.home", UiTestSupport.tempDir("home").getPath());
		BasicSetting setting = new BasicSetting();
		ServiceCompanySettingDialog dlg = new ServiceCompanySettingDialog(setting);
		JTextField name = field(dlg, "jTextName");
		assertEquals("", name.getText());
		name.setText("Service Ltd");
		UiTestSupport.<JTextField>field(dlg, "jTextPhone").setText("+49 123");
		UiTestSupport.<JButton>field(dlg, "jButtonOK").doClick();
		System.setProperty("user.home", home);
		assertEquals("Service Ltd", setting.ServiceCompanyName);
		assertEquals("+49 123", setting.ServicePhone);
		// A field left untouched is stored as an empty string.
		assertEquals("", setting.ServiceFax);
		// A fresh dialog on the same setting must show the stored name, so the dialog reads from
		// the setting.
		assertEquals("Service Ltd", UiTestSupport.<JTextField>field(new ServiceCompanySettingDialog(setting), "jTextName").getText());
	}

	/** Dates typed outside the days of the given period are pulled back to its first or last day. */
	@Test
	public void keepsThePickedDatesWithinThePeriod() throws Exception {
		Calendar start = Calendar.getInstance();
		// The minutes are set to 30, but the expected results show 10:00 and 15:00, so OK also
		// drops the minutes.
		start.set(2020, Calendar.MARCH, 10, 10, 30);
		Calendar end = Calendar.getInstance();
		end.set(2020, Calendar.MARCH, 12, 15, 30);
		SelectTimePeriodDialog dlg = new SelectTimePeriodDialog(start, end, true);
		// The dates are typed as dd.MM.yyyy. 01.03 lies before the period and 20.03 after it, so
		// they must come back as the 10th and the 12th.
		for (String[] typed : new String[][] { { "jXDatePickerStart", "01.03.2020" }, { "jXDatePickerEnd", "20.03.2020" } }) {
			JXDatePicker picker = field(dlg, typed[0]);
			picker.getEditor().setText(typed[1]);
			// commitEdit moves the typed text into the picker's value. Without it, OK would still
			// see the old dates.
			picker.commitEdit();
		}
		UiTestSupport.<JButton>field(dlg, "jButtonOK").doClick();
		assertEquals(SelectTimePeriodDialog.SELECTION_OK, dlg.getSelection());
		assertEquals("2020-03-10 10:00", String.format("%tF %<tH:%<tM", start));
		assertEquals("2020-03-12 15:00", String.format("%tF %<tH:%<tM", end));
	}
}
