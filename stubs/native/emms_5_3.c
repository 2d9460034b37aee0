/* placeholder, replaced by the recognition SDK's native stand-in */
