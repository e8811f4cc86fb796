package com.dalrador.phoneassistance.ui;

// Plain stand-in: this screen's real content lies outside this project.
public class TrafficStatsActivity extends StandInActivity {
}
