package com.gallarel.client.foundation.portal.model;

public class ColPortletDisplayModel {
}
