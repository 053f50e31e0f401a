/* Stand-in for the plug-in's native part libdermalogbptf1plusplugin: the plug-in only loads it, so it
 * holds nothing. */
