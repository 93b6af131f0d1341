/*
 * Shows a small always-on-top window with a message and a progress bar while a caller's TimerTask
 * runs on its own timer. Each showUp variant starts the task after a delay. It also starts a
 * second timer that calls oneStepForward every 200 ms. In default mode the bar creeps up by STEP
 * and wraps to 0; in progress-value mode it copies what setProgressValue last stored. unShow
 * cancels the stepping timer, hides the window and clears the bar and the mode.
 */
package com.cs.canalyzer.print.printing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.metal.MetalProgressBarUI;

import org.jdesktop.layout.GroupLayout;

/**
 * NewWaitingDialog
 * com.cs.canalyzer.print.printing
 *
 * <code>NewWaitingDialog</code> display a text and a progress bar.
 */
@SuppressWarnings("serial")
public class NewWaitingDialog extends JFrame {

   public NewWaitingDialog() {
      myInit();
   }

   private void myInit() {
      initComponents();
      jProgressBarMain.setMaximum(MAX_PROGRESS_VALUE);
      jProgressBarMain.setMinimum(MIN_PROGRESS_VALUE);
      jProgressBarMain.setValue(MIN_PROGRESS_VALUE);
      // Forces the Metal painter for this one bar, whatever look and feel the rest of the
      // application uses.
      jProgressBarMain.setUI(new MetalProgressBarUI());
      setIconImage(new ImageIcon(getClass().getResource("/com/cs/canalyzer/gui/img/logo.png")).getImage());
      final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      // Centres the window horizontally and puts it a third of the way down; on a 1920x1080 screen
      // this gives x = (1920 - 400) / 2 = 760 and y = (1080 - 105) / 3 = 325.
      setBounds((dim.width - WIDTH) / 2, (dim.height - HEIGHT) / 3, WIDTH, HEIGHT);
      resetStep();
   }

   /**
    * The first step fires at once (delay 0), then one fires every ONE_STEP_TIME ms; each call
    * stores a new Timer in the field that unShow cancels.
    */
   private void initTimer() {
      timer = new Timer();
      timer.scheduleAtFixedRate(new TimerTask() {

         @Override
         public void run() {
            oneStepForward();
         }
      }, 0, ONE_STEP_TIME);
   }

   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      jLabelMessage = new JLabel();
      jPanel1 = new JPanel();
      jProgressBarMain = new JProgressBar();
      jPanel2 = new JPanel();
      jPanel3 = new JPanel();
      jPanel4 = new JPanel();

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setTitle(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Please_Wait")); // NOI18N
      setAlwaysOnTop(true);

      jLabelMessage.setFont(new Font("DialogInput", 0, 12));
      jLabelMessage.setHorizontalAlignment(SwingConstants.CENTER);
      jLabelMessage.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Please_wait_...")); // NOI18N
      getContentPane().add(jLabelMessage, BorderLayout.CENTER);

      jPanel1.setLayout(new BorderLayout());

      jPanel1.setPreferredSize(new Dimension(100, 40));

      jProgressBarMain.setPreferredSize(new Dimension(146, 20));
      // The bar fills the centre of jPanel1; the empty 20 px panels east and west act as side
      // margins, and the 15 px panel below is a bottom gap.
      jPanel1.add(jProgressBarMain, BorderLayout.CENTER);

      jPanel2.setPreferredSize(new Dimension(20, 100));

      GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
      jPanel2.setLayout(jPanel2Layout);
      jPanel2Layout.setHorizontalGroup(
         jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
         .add(0, 20, Short.MAX_VALUE)
      );
      jPanel2Layout.setVerticalGroup(
         jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
         .add(0, 25, Short.MAX_VALUE)
      );

      jPanel1.add(jPanel2, BorderLayout.EAST);

      jPanel3.setPreferredSize(new Dimension(20, 100));

      GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
      jPanel3.setLayout(jPanel3Layout);
      jPanel3Layout.setHorizontalGroup(
         jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
         .add(0, 20, Short.MAX_VALUE)
      );
      jPanel3Layout.setVerticalGroup(
         jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
         .add(0, 25, Short.MAX_VALUE)
      );

      jPanel1.add(jPanel3, BorderLayout.WEST);

      jPanel4.setPreferredSize(new Dimension(100, 15));

      GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
      jPanel4.setLayout(jPanel4Layout);
      jPanel4Layout.setHorizontalGroup(
         jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
         .add(0, 601, Short.MAX_VALUE)
      );
      jPanel4Layout.setVerticalGroup(
         jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
         .add(0, 15, Short.MAX_VALUE)
      );

      jPanel1.add(jPanel4, BorderLayout.SOUTH);

      getContentPane().add(jPanel1, BorderLayout.SOUTH);

      pack();
   }// </editor-fold>//GEN-END:initComponents

   public void showUp(final String message, final TimerTask task, final int delay) {
      // Unlike the progress-value variant this does not call resetStep, so the bar goes on from
      // whatever value it holds.
      useProgressValue = false;
      setMessage(message);
      setVisible(true);
      // Run the task after the given delay.
      new Timer().schedule(task, delay);
      initTimer();
   }

   public void showUp(final String message, final TimerTask task) {
      showUp(message, task, DEFAULT_START_DELAY);
   }

   // This version use custom progress value
   public void showUpUsingProgressValue(final String message, final TimerTask task, final int delay) {
      // resetStep sets useProgressValue to false, so it has to run before the flag is set to true,
      // or the mode would be lost.
      resetStep();
      useProgressValue = true;
      setMessage(message);
      setVisible(true);
      // Run the task after the given delay.
      new Timer().schedule(task, delay);
      initTimer();
   }

   public void showUpUsingProgressValue(final String message, final TimerTask task) {
      showUpUsingProgressValue(message, task, DEFAULT_START_DELAY);
   }

   public void unShow() {
      if (timer != null) {
         timer.cancel();
      }
      // Hides rather than disposes the window, so the same instance can be shown again.
      setVisible(false);
      resetStep();
   }

   /**
    * In default mode the value goes 0, 2, 4 … 100, and then 102 is over the maximum and wraps to
    * 0, so one sweep takes 51 ticks, about 10 seconds. In progress-value mode the value is
    * progressValue, which never exceeds 100.
    */
   public void oneStepForward() {
      int value = jProgressBarMain.getValue();
      if (useProgressValue) {
         value = progressValue;
      } else {
         value += STEP;
      }
      if (value > MAX_PROGRESS_VALUE) {
         value = MIN_PROGRESS_VALUE;
      }
      jProgressBarMain.setValue(value);
   }

   public void resetStep() {
      jProgressBarMain.setValue(MIN_PROGRESS_VALUE);
      progressValue = 0;
      useProgressValue = false;
   }

   public void setMessage(final String message) {
      jLabelMessage.setText(message);
   }

   /**
    * Values outside 0 to 100 are ignored and the old value is kept. With MAX_PROGRESS_VALUE at 100
    * the scaling leaves the value as it is: 40 gives 40 * 100 / 100 = 40. The bar shows it on the
    * next timer tick.
    */
   public void setProgressValue(final int value) {
      if ((value >= 0) && (value <= 100)) {
         progressValue = (value * 100) / MAX_PROGRESS_VALUE;
      }
   }

   /**
    * These names hide the WIDTH and HEIGHT constants that JFrame inherits from ImageObserver, so
    * inside this class they mean the window size in pixels.
    */
   private final int WIDTH = 400;
   private final int HEIGHT = 105;
   private final int MAX_PROGRESS_VALUE = 100;
   private final int MIN_PROGRESS_VALUE = 0;
   private final int STEP = 2;
   private final int ONE_STEP_TIME = 200;
   private final int DEFAULT_START_DELAY = 50;
   /**
    * True makes oneStepForward copy progressValue; false makes it add STEP.
    */
   private boolean useProgressValue;
   private int progressValue;
   // <editor-fold defaultstate="collapsed" desc="Variable Declaration">//GEN-BEGIN:variables
   private JLabel jLabelMessage;
   private JPanel jPanel1;
   private JPanel jPanel2;
   private JPanel jPanel3;
   private JPanel jPanel4;
   private JProgressBar jProgressBarMain;
   // End of variables declaration//GEN-END:variables
   private Timer timer;
}
