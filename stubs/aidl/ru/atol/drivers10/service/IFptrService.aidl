// Stand-in AIDL of the fiscal printer driver service, written from its caller (AtolServiceConnector).
package ru.atol.drivers10.service;

interface IFptrService {
    String processJson(String json);
}
