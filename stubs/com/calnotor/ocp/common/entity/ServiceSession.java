package com.calnotor.ocp.common.entity;

/**
 * Stand-in for the platform's service session, which the platform hands to every service call.
 * The project only passes it on, so it holds nothing.
 */
public class ServiceSession {
}
