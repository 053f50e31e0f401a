/* Stand-in for the vendor's native device driver libtactivo_driver (written with the next issue). */
