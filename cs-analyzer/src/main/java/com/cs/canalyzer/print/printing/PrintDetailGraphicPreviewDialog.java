/*
 * Hosts a caller's container in a 700x520 window, centred horizontally and placed a third of the
 * way down the screen. The constructor builds the frame and replaces the host panel's generated
 * layout with a BorderLayout so the container fills it, then sets the bounds.
 * getPrintDetailGraphicContainer hands back that host panel.
 */
package com.cs.canalyzer.print.printing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * PrintDetailGraphicPreviewDialog
 * com.cs.canalyzer.print.printing
 *
 * Dialog used for print preview.
 *
 * @type dialog
 */
@SuppressWarnings("serial")
public class PrintDetailGraphicPreviewDialog extends JFrame {

    public PrintDetailGraphicPreviewDialog(final Container graphicPanel) {
        // Must run first, since it creates jPanelAddDetailGraphic, which the next lines use.
        initComponents();
        // The generated GroupLayout places no child, so the panel takes a BorderLayout for it.
        jPanelAddDetailGraphic.setLayout(new BorderLayout());
        jPanelAddDetailGraphic.add(graphicPanel, BorderLayout.CENTER);
        final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Replaces the size chosen by pack; on a 1920x1080 screen this gives x = (1920 - 700) / 2
        // = 610 and y = (1080 - 520) / 3 = 186.
        setBounds((dim.width - WIDTH) / 2,
                (dim.height - HEIGHT) / 3,
                WIDTH,
                HEIGHT);
    }

    /**
     * Returns the host panel, not the container passed to the constructor, which sits at its
     * centre.
     */
    public Container getPrintDetailGraphicContainer() {
        return jPanelAddDetailGraphic;
    }

    private final int WIDTH = 700;
    private final int HEIGHT = 520;

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelAddDetailGraphic = new JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        GroupLayout jPanelAddDetailGraphicLayout = new GroupLayout(jPanelAddDetailGraphic);
        jPanelAddDetailGraphic.setLayout(jPanelAddDetailGraphicLayout);
        jPanelAddDetailGraphicLayout.setHorizontalGroup(
            jPanelAddDetailGraphicLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        jPanelAddDetailGraphicLayout.setVerticalGroup(
            jPanelAddDetailGraphicLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        // The content pane stretches the host panel to fill the window in both directions.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanelAddDetailGraphic, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanelAddDetailGraphic, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }

    // Variables declaration - do not modify
    private JPanel jPanelAddDetailGraphic;
    // End of variables declaration
}
