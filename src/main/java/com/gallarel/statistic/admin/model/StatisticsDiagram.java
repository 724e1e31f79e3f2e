package com.gallarel.statistic.admin.model;

public class StatisticsDiagram {
}
