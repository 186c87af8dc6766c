package com.dorbevel.server.http;

/**
 * What the container knows of a file it serves, handed to the request with the file
 * (DorbevelHttpServletRequest.localize). This server serves servlets only, so nothing fills one in.
 */
public class FileInformation
{
}
