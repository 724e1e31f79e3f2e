/*
 * Renders a statistic chart as a JPEG image straight into the HTTP response. service reads the
 * size, chart type, chart mode, title and units from request parameters, and re-decodes the title
 * and units through transCode. It takes its data points from a list of StatisticItem objects that
 * must already be stored in the HTTP session under "datalist". Chart type "1" gives a bar chart
 * and "2" a pie chart, each in "2D" or "3D". The matching dataset is filled from the list,
 * JFreeChart builds the chart, and the image is written at the requested width and height.
 */
package com.gallarel.client;

import com.gallarel.api.config.AppServerType;
import com.gallarel.api.statistic.StatisticItem;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.template.object.util.MFLanguage;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

public class GetStatisticChartServlet extends HttpServlet
{
    
    public void init() throws ServletException
    {}
    
    public void destroy()
    {
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException { }
    
    /**
     * Because service itself is overridden, every HTTP method runs this body and no dispatch to
     * doGet or doPost takes place.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        // The encoding has to be set before the first getParameter call, because the container
        // decodes the parameters once, when they are first read.
        req.setCharacterEncoding(MFLanguage.LANGUAGE);
        // The content type is set up front; when the session list is missing or no chart branch
        // matches, the response keeps this type but gets an empty body.
        res.setContentType("image/jpeg");
        int width = 0, hight = 0;
        String chart_mode;
        String caky_chart_mode;
        String charttype;
        String title;
        String units;
        try
        {
            // A missing or non-numeric value is caught and printed, and the sizes not yet parsed
            // stay 0: width "400" with hight absent gives 400 and 0, while a bad width skips hight
            // as well, giving 0 and 0.
            width = Integer.parseInt(req.getParameter("width"));
            hight = Integer.parseInt(req.getParameter("hight"));
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        // chart_type and chart_mode must be present once a session list exists, since they are
        // compared with equals; caky_chart_mode is only read in the 2D pie branch.
        charttype = req.getParameter("chart_type");
        chart_mode = req.getParameter("chart_mode");
        caky_chart_mode = req.getParameter("caky_chart_mode");
        title = req.getParameter("title");
        // transCode returns null both for an absent parameter and for a failed conversion.
        title = transCode(title);
        units = req.getParameter("units");
        units = transCode(units);
        HttpSession session = req.getSession();
        // Every element must be a StatisticItem, or the cast in the loops throws
        // ClassCastException.
        ArrayList datalist = (ArrayList) session.getAttribute("datalist");
        if (datalist == null)
        {
            // Without a session list only a console message is printed, and nothing is drawn.
            System.out.println("not enable get datalist form session. error in  "
                    + this.getClass().toString());
        }else{
            Iterator iter = datalist.iterator();
            // Both datasets are created up front, but each branch fills only the one its chart
            // type needs.
            DefaultPieDataset pie_dataset = new DefaultPieDataset();
            DefaultCategoryDataset histogram_dataset = new DefaultCategoryDataset();
            // Only four type and mode pairs are recognised; any other pair falls through and
            // writes no image.
            if (charttype.equals("1") && chart_mode.equals("3D"))
            {
                while (iter.hasNext())
                {
                    StatisticItem dataitem = (StatisticItem) iter.next();
                    String key = dataitem.getName();
                    Double value = new Double(dataitem.getValue());
                    // The item name serves as both row and column key, so each item becomes its
                    // own series with its own colour and legend entry. Items ("A",3) and ("B",5)
                    // give two one-bar categories, and a repeated name replaces the earlier value.
                    histogram_dataset.addValue(value, key, key);
                }
                // The chart title is left empty here and replaced below. The value-axis label is a
                // localised message text followed by the units in parentheses, so units "kg" give
                // "<label>(kg)". The legend is on; tooltips and URLs are off.
                JFreeChart chart = ChartFactory.createBarChart3D("",
                        MFMessage.getInstance().get("ChartStatistic.statisticitem"),
                        MFMessage.getInstance().get("ChartStatistic.numericalunit")
                        + "(" + units + ")",
                        histogram_dataset, PlotOrientation.VERTICAL, true, false,false);
                chart.setBackgroundPaint(Color.white);
                // A separate TextTitle lets the title use the fixed 16-point plain font rather
                // than the chart's default title font.
                TextTitle unitstitle = new TextTitle();
                Font font = new Font("宋体", Font.PLAIN, 16);
                unitstitle.setFont(font);
                unitstitle.setText(title);
                chart.setTitle(unitstitle);
                // Quality 1.0F is the highest JPEG quality, and null rendering info means no chart
                // entity data is collected.
                ChartUtilities
                        .writeChartAsJPEG(res.getOutputStream(), 1.0F, chart, width, hight, null);
            }else if (charttype.equals("1") && chart_mode.equals("2D"))
            {
                while (iter.hasNext())
                {
                    StatisticItem dataitem = (StatisticItem) iter.next();
                    String key = dataitem.getName();
                    Double value = new Double(dataitem.getValue());
                    histogram_dataset.addValue(value, key, key);
                }
                JFreeChart chart = ChartFactory.createBarChart(
                        "", MFMessage.getInstance().get("ChartStatistic.statisticitem"),
                        MFMessage.getInstance().get("ChartStatistic.numericalunit") + "("
                        + units + ")",
                        histogram_dataset, PlotOrientation.VERTICAL,true, false, false);
                chart.setBackgroundPaint(Color.white);
                TextTitle unitstitle = new TextTitle();
                Font font = new Font("宋体", Font.PLAIN, 16);
                unitstitle.setFont(font);
                unitstitle.setText(title);
                chart.setTitle(unitstitle);
                ChartUtilities
                        .writeChartAsJPEG(res.getOutputStream(), 1.0F, chart, width, hight, null);
            }else if (charttype.equals("2") && chart_mode.equals("2D"))
            {
                while (iter.hasNext())
                {
                    StatisticItem dataitem = (StatisticItem) iter.next();
                    String key = dataitem.getName();
                    Double value = new Double(dataitem.getValue());
                    // setValue replaces the value of an existing key, so a repeated item name
                    // keeps only its last value in a single pie section.
                    pie_dataset.setValue(key, value);
                }
                // The title passed here is replaced at 142 by one that appends the units: "Sales"
                // with "kg" gives "Sales(kg)". A null title or null units is appended by
                // StringBuilder as the text null.
                JFreeChart chart = ChartFactory.createPieChart(
                        title, pie_dataset,true, false, false);
                chart.setBackgroundPaint(Color.white);
                TextTitle unitstitle = new TextTitle();
                Font font = new Font("宋体", Font.PLAIN, 16);
                unitstitle.setFont(font);
                unitstitle.setText((new StringBuilder()).append(title).append(
                        "(").append(units).append(")").toString());
                chart.setTitle(unitstitle);
                PiePlot plot = (PiePlot)chart.getPlot();
                // Only "show_explode_2D" changes the plot; any other present value leaves a plain
                // pie.
                if (caky_chart_mode.equals("show_explode_2D"))
                {
                    // A circular plot stays round instead of stretching into an ellipse when width
                    // and hight differ.
                    plot.setCircular(true);
                    // the sections are keyed by item name
                    for (Object key : pie_dataset.getKeys())
                    {
                        // 0.04 pulls every section outward by 4% of the pie radius.
                        plot.setExplodePercent((Comparable) key, 0.04);
                    }
                }
                ChartUtilities
                        .writeChartAsJPEG(res.getOutputStream(), 1.0F, chart, width, hight, null);
            }else if (charttype.equals("2") && chart_mode.equals("3D"))
            {
                while (iter.hasNext())
                {
                    StatisticItem dataitem = (StatisticItem) iter.next();
                    String key = dataitem.getName();
                    Double value = new Double(dataitem.getValue());
                    pie_dataset.setValue(key, value);
                }
                // Here the title is built before the chart and only attached at 172, and this 3D
                // pie never gets exploded sections.
                TextTitle unitstitle = new TextTitle();
                Font font = new Font("宋体", Font.PLAIN, 16);
                unitstitle.setFont(font);
                unitstitle.setText((new StringBuilder()).append(title).append(
                        "(").append(units).append(")").toString());
                JFreeChart chart = ChartFactory.createPieChart3D(
                        title, pie_dataset, true, false, false);
                chart.setBackgroundPaint(Color.white);
                chart.setTitle(unitstitle);
                ChartUtilities
                        .writeChartAsJPEG(res.getOutputStream(), 1.0F, chart, width, hight, null);
            }
        }
    }
    
    
    /**
     * Both a null input and any exception during conversion give null, so callers cannot tell a
     * missing parameter from a failed conversion.
     */
    private static String transCode(String value) {
        try {
            if (value == null)
                return null;
            else {
                // The server type is read from the system properties singleton on every call; on
                // other server types the value is returned unchanged. ISO8859_1 maps each byte to
                // exactly one char, so getBytes recovers the received bytes exactly before they
                // are decoded as GB2312.
                int appServerType = MFSystemProperties.getInstance().getAppServerType().getValue();
                // these server types hand over parameters as ISO8859_1, re-decode them as GB2312
                if (appServerType == AppServerType.JBOSS_TYPE || appServerType == AppServerType.TOMCAT_TYPE)
                    value = new String(value.getBytes("ISO8859_1"), "GB2312");
                return value;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
