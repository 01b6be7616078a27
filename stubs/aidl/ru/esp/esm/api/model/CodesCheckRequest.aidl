// Stand-in: the parcelable that IEsmService.codesCheck takes (Java class in stubs/main/java).
package ru.esp.esm.api.model;

parcelable CodesCheckRequest;
